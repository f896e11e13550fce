/*
 * Drives the app's entry screen: a ViewFlipper holds the launcher, login, forget-password,
 * loading, failure, waiting and register pages, and the code switches between them by child index.
 * After the logo animation it reads the stored user and either enters offline with saved
 * credentials or logs in automatically, by password or through a ShareSDK platform. Password
 * login, registration, password reset and code requests check the input, call the server through
 * VolleyRequest, and turn every outcome into a numeric code sent to the static messageHandler.
 * That handler shows a dialog, switches to the failure page, or starts MainActivity on code 0. A
 * shared codeMode decides which page an SMS code, a countdown or a code-button reset applies to.
 */
package com.galberex.hp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qq.QQClientNotExistException;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.android.volley.VolleyError;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.bean.PhoneNumberPatterns;
import com.galberex.hp.bean.RegexTextWatcher;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.PlatfromSupport;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.core.device.AppPreferences;
import com.galberex.hp.core.http.VolleyInterface;
import com.galberex.hp.core.http.VolleyRequest;
import com.galberex.hp.core.state.O2obLoginManager;
import com.galberex.hp.core.state.ThirdpartyLogoutUtil;
import com.galberex.hp.util.ArrayUtils;
import com.galberex.hp.util.AppUtils;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.EventDispatcher;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.StringUtils;
import com.galberex.hp.util.ToastUtils;
import com.galberex.hp.util.crypto.RsaEncoder;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 1.login <p>
 * 2.register <p>
 * 3.changePassword <p>
 * 4.autoLogin
 */
public class LoginActivity extends Activity implements OnClickListener, PlatformActionListener {
    /**
     * Values of codeMode, which chooses the page whose code input and get-code button the SMS
     * receiver, the countdown and the code-response handling act on. goToRegister sets 1,
     * goToForgetPassword sets 2 and returnToLoginFromForget restores 0. In mode 0 a received SMS
     * code only stops the countdown and is otherwise dropped.
     */
    private static final int LOGIN_CODE_MODE = 0;
    private static final int REGISTER_CODE_MODE = 1;
    private static final int FORGET_CODE_MODE = 2;
    public int codeMode = LOGIN_CODE_MODE;
    private Activity activity;
    private IntentFilter receiverFilter;
    private BroadcastReceiver receiver;
    private ImageView logoImage;
    /**
     * Static, but assigned a new MessageHandler in every initFlipperViews call. Every validation
     * result and server outcome in this class travels through it, so the UI work runs in
     * handleMessage on the thread that created it, the one running onCreate.
     */
    private static Handler messageHandler;
    /**
     * Children by index: 0 launcher, 1 login, 2 forget password, 3 loading, 4 login failed, 5
     * login waiting, and 6 the register page that onResume inserts. Every setDisplayedChild number
     * in this class refers to this order.
     */
    private ViewFlipper viewFlipper;
    private EditText emailNumberInput, passwordInput, emailPasswordInput, emailPasswordConfirmInput, accountInput,
            forgetAccountInput, newPasswordInput, confirmPasswordInput, forgetSecurityCodeInput, phoneNumberInput,
            phoneSecurityCodeInput, phonePasswordInput;
    private TextView signUpLink, forgetPasswordLink, serviceAgreementLink, forgetGetCodeButton, phoneGetCodeButton,
            signInLink, loadingFailBody, logoutLink, phoneRegisterTab, emailRegisterTab;
    private ImageButton phoneEyeButton, emailEyeButton, forgetPasswordEyeButton;
    private Button signUpButton, loginButton, retryButton;
    private ImageView accountClearButton, passwordClearButton;
    /**
     * Extras handed to MainActivity on message 0. Password logins fill only the user type;
     * platform logins add openid, access token, name and icon URL. It stays null if neither path
     * filled it.
     */
    private HashMap<String, String> userData = null;
    private Tencent tencentListener = null;
	/**
	 * Working credentials. username and password hold the stored user at startup and are later
	 * replaced by the latest login, platform authorization or phone registration. userType picks
	 * the route in loginWithPassword, the retry button and autoLogin, and null means a plain
	 * password login. countryCode starts at 86 and is replaced by the country picker result.
	 */
	private String username, password, registerUsername, registerPassword,
	registerPasswordConfirm, countryCode = "86", thirdPartyType, userType;
    private boolean isEmailRegister;
	/**
	 * Holds -1 until the first onResume, then 0 while the phone register page is in the flipper
	 * and 1 for the email page, so the register page is rebuilt only when the locale category
	 * changes.
	 */
	private int viewMode = -1;

    //需要倒计时的对象
    private int countdownSeconds;
    /**
     * Non-null only while a code countdown runs. cancelCountdown stops it and sets it back to
     * null, so a second cancel does nothing. countdownSeconds holds the seconds left;
     * startCountdown sets it to 60 and each tick decrements it.
     */
    private Timer countdownTimer;

    //国家区号和对应的正则表达式
    private HashMap<String,String> countryRules;

	/**
	 * Attached to the password field. The IME Done action presses the login button through
	 * performClick, so it passes the same debounce and checks as a tap. Returning false leaves the
	 * editor's default handling of the action in place.
	 */
	public TextView.OnEditorActionListener enterKeyListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				loginButton.performClick();
			}
			return false;
		}
	};

	/**
	 * Time of the last click seen by isClickAllowed. It is updated on every click, whether the
	 * click is allowed or not.
	 */
	private long clickTime;


    /**
     * Event codes that the platform callbacks and onResume pass to EventDispatcher. onMessage
     * handles each of them by returning to the login page, and shows a toast for the first three.
     */
    private final int wechatMissingCode = 273;
    private final int qqMissingCode = 274;
    private final int authFailedCode = 304;
    private final int authCancelCode = 305;

	/**
	 * Debounces onClick: a click that comes within 500 ms of the previous one is refused, and the
	 * refused click still moves the window forward. Example: clicks at 1000, 1300 and 1700 ms give
	 * allowed, refused, refused, because 1300 < 1500 and 1700 < 1800. A click at 2300 ms is
	 * allowed again.
	 */
	private boolean isClickAllowed() {
	    boolean allowed = false;
	    long now = System.currentTimeMillis();
	    if (now > clickTime && now < clickTime + 500) {
	        clickTime = System.currentTimeMillis();
	        allowed = false;
	    } else {
	        clickTime = System.currentTimeMillis();
	        allowed = true;
	    }
	    return allowed;
    }

	/** 返回登录界面 **/
	private View.OnClickListener backToLoginListener = new View.OnClickListener() {
		// Logout link on the failure page. It slides back to the login page and removes every
		// third-party account. It also clears userType, so the next press of the login button runs
		// the password flow instead of redirecting to a platform button.
		@Override
		public void onClick(View v) {
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.push_right_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.push_right_out));
			viewFlipper.setDisplayedChild(1);
			ThirdpartyLogoutUtil.removeAllAccounts(activity);
            userType = null;
		}
	};

	/**
	 * Retry button on the failure page. It clears loginInProgress, shows the waiting page and
	 * repeats the route that userType names: a fresh authorization for QQ, Weibo, WeChat, Facebook
	 * or Twitter. For any other value it clicks the login button, which reads the login fields
	 * again.
	 */
	private OnClickListener retryLoginListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			O2obLoginManager loginManager = O2obLoginManager.getInstance();
			loginManager.loginInProgress = false;
			if (PlatfromSupport.QQ.toString().equals(userType)) {
				showLoadingPage();
				loginQq();
			} else if (PlatfromSupport.SinaWeibo.toString().equals(userType)) {
				showLoadingPage();
				loginWeibo();
			} else if (PlatfromSupport.WeChat.toString().equals(userType)) {
				showLoadingPage();
				loginWechat();
			} else if (PlatfromSupport.Facebook.toString().equals(userType)) {
				showLoadingPage();
				loginFacebook();
			} else if (PlatfromSupport.Twitter.toString().equals(userType)) {
				showLoadingPage();
				loginTwitter();
			} else {
				showLoadingPage();
				loginButton.performClick();
			} 
		}
	};

	private OnClickListener clearInputListener = new OnClickListener() {
	    @Override
	    public void onClick(View v) {
	        if (v.getId() == accountClearButton.getId()) {
	            accountInput.getText().clear();
	        } else if (v.getId() == passwordClearButton.getId()) {
	            passwordInput.getText().clear();
	        }
	    }
	};

    /**
     * Order matters here. The layout must be set before the receivers, because a broadcast
     * switches viewFlipper, and before the flipper pages and platform buttons are built. The
     * register page is not added here; onResume inserts it at index 6.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        //状态栏透明
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        initContentView();
        setupReceivers();
        initFlipperViews();
        //初始化短信验证sdk
        initSmsSdk();
        addQtLoginButtons();

        // Subscribes onMessage; onDestroy unregisters it first thing.
        EventBus.getDefault().register(this);
    }

    /**
     * One receiver instance serves two registrations: the app's own actions, and incoming SMS,
     * limited to senders that hold BROADCAST_SMS. Both lead into handleBroadcast. The single
     * unregisterReceiver call in unregisterReceivers removes both filters.
     */
    private void registerEventReceivers() {
        receiverFilter = new IntentFilter();
        receiverFilter.addAction("com.galberex.action.auto_login_app");
        receiverFilter.addAction("com.galberex.action.weixin_auth_login");
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent i) {
                    LoginActivity.this.handleBroadcast(context, i);
                }
            };
        }
        registerReceiver(receiver, receiverFilter);
        IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(receiver, smsFilter, android.Manifest.permission.BROADCAST_SMS, null);
    }

    /**
     * The auto-login action fades to the waiting page. For an SMS, each PDU is decoded and its
     * body is reduced by StringUtils.findSixDigits; only a result that is numeric and exactly six
     * characters long counts as a code. A code stops the countdown. In register mode, when the
     * phone code field exists, it fills that field and resets the get-code button; in forget mode
     * it does the same on the forget page; in login mode it is dropped.
     */
    private void handleBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.logDebug("LoginActivity", "handleEvent, action = " + action);
        if (action.equals("com.galberex.action.auto_login_app")) {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.fade_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.fade_out));
            viewFlipper.setDisplayedChild(5);
        } else if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle intentExtras = intent.getExtras();
            // 接受短信消息
            Object[] sms_list = (Object[]) intentExtras.get("pdus");
            for (Object aSms_list : sms_list) {
                byte[] pdu = (byte[]) aSms_list;
                SmsMessage sms = SmsMessage.createFromPdu(pdu);
                String str = sms.getMessageBody(); // 获取短信内容
                str = StringUtils.findSixDigits(str);
                //由于获取的都是信息，只有验证码是6位的数字，所以对信息做检验
                if (ArrayUtils.isNumeric(str) && str.length() == 6) {
                    cancelCountdown();
                    if (codeMode == REGISTER_CODE_MODE && phoneSecurityCodeInput != null) {
                        phoneSecurityCodeInput.setText(str);
                        phoneGetCodeButton.setText(R.string.account_manager_default_get_chech_code);
                        phoneGetCodeButton.setEnabled(true);
                    } else if (codeMode == FORGET_CODE_MODE) {
                        forgetSecurityCodeInput.setText(str);
                        forgetGetCodeButton.setText(R.string.account_manager_default_get_chech_code);
                        forgetGetCodeButton.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Loads the dialing-code rules that isPhoneMatchCountry needs. On success the handler fills
     * countryRules from the SDK list; on failure it falls back to PhoneNumberPatterns. Until the
     * callback arrives countryRules may still be null, and then every phone check returns false.
     */
    private void initSmsSdk(){
        // 初始化短信SDK
        SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
        //注册回调接口
        EventHandler eventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                // 1: 获取支持的国家列表
                if(event == 1) {
                    // -1: 成功
                    if (result == -1) {
                        loadCountryList((ArrayList<HashMap<String,Object>>)data);
                    }else{
                        countryRules = PhoneNumberPatterns.getPatterns();
                        Logger.logError("LoginActivity","Get country list failed, load StaticCountryRules");
                    }
                }
            }
        };
        // The handler is registered before the country request below, so it is in place to receive
        // the answer.
        SMSSDK.registerEventHandler(eventHandler);
        //获取短信SDK支持的国家代码和规则
        SMSSDK.getSupportedCountries();
    }
 
    /**
     * Returns true for every key after the default handling has run, so each key counts as
     * consumed. The back key also disconnects OpenFireManager.
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            OpenFireManager.disconnect();
        }
        return true;
    }

    /**
     * Removes the EventBus subscription and the broadcast receiver that onCreate registered.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        Logger.logError("LoginActivity", "onDestroy()");

        unregisterReceivers();
    }

    /**
     * The guard only checks receiver, which registerEventReceivers always assigns before it
     * registers anything.
     */
    private void unregisterReceivers() {
        Logger.logDebug("LoginActivity", "clearReceiver");
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

	/**
	 * 初始化各个界面布局
	 */
    private void initFlipperViews() {
        // Created before the pages and the launch animation, because their listeners and callbacks
        // send messages to it.
        messageHandler = new MessageHandler();
        /** 启动界面 **/
        viewFlipper.addView(createLauncherPage(R.layout.flipper_luncher_page));
        /** 登录界面 **/
        viewFlipper.addView(createLoginPage(R.layout.flipper_login_main));
        /** 忘记密码界面 **/
        viewFlipper.addView(createForgetPage(R.layout.flipper_forgetpasswd_main));
        /** 正在登陆的界面 **/
        viewFlipper.addView(createLoadingPage(R.layout.flipper_loading));
        /** 登录失败的界面 **/
        viewFlipper.addView(createLoadFailPage(R.layout.flipper_loading_fail));
        /** 登录等待页面 **/
        viewFlipper.addView(createLoadingMainPage(R.layout.flipper_loading_main));

        // 启动动画
        AppUtils.startSlideAnimation(activity, logoImage, true, new TimeoutCallback() {
            // When the logo animation finishes, the stored user supplies the credentials and the
            // login route. Without a network the saved account is entered offline; otherwise
            // autoLogin chooses a password login or a platform login.
            @Override
            public void onComplete() {
                O2obUser o2obuser = O2obUserManager.getInstance().getUser();
                username = o2obuser.getUsername();
                password = o2obuser.getPassword();
                userType = o2obuser.getUsertype();
                thirdPartyType = o2obuser.getThirdPartyUserType();

                AppConfig.getInstance().checkNetworkConnected(new TimeoutCallback() {
                    @Override
                    public void onStatus(boolean status) {
                        if (!status) {
                            // 获取不到网络连接，使用本地账号
                            loginWithLocalAccount();
                        } else {
                            // 执行自动登录
                            autoLogin();
                        }
                    }
                });
            }
        });
    }

    /**
     * The country picker returns with request code and result code both 1001. Its countryCode
     * replaces the one used for registration, code requests and phone checks, and the label shows
     * it with a plus sign, so 44 becomes +44.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (tencentListener != null) {
            tencentListener.onActivityResult(requestCode, resultCode, data);
            tencentListener = null;
        }
        if (requestCode == 1001 && resultCode == 1001) {
            data.getStringExtra("countryName");
            countryCode = data.getStringExtra("countryCode");
            ((TextView) findViewById(R.id.registerCountryCode)).setText("+" + countryCode);
        }

    }

	/**
	 * 判断登录界面输入的登录用户名
	 * @param account	账号,可是邮箱或者手机号
	 * @return	布尔值
	 */
    private boolean isValidAccount(String account) {
        // In a mainland China locale either a phone number or an email address is accepted;
        // elsewhere only an email address is. A phone number typed outside China is therefore
        // rejected with message 9.
        if (AppUtils.isChinaLocale()) {
            return ArrayUtils.isPhoneNumber(account) || ArrayUtils.isEmailAddress(account);
        } else {
            return ArrayUtils.isEmailAddress(account);
        }
    }

	/**
	 * Shows the waiting page, derives userType from the username and saves the credentials to the
	 * stored user before the server login. The save has to come first because
	 * startMainAccountLogin is given no credentials.
	 */
	private void saveAccountAndLogin() {
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.fade_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.fade_out));
		viewFlipper.setDisplayedChild(5);
		if (username.contains("@") && !ArrayUtils.isPhoneNumber(username)) {
			userType = PlatfromSupport.EMAIL.toString();
			userData = new HashMap<String, String>();
			userData.put("userType", userType);
		} else if (ArrayUtils.isPhoneNumber(username)) {
			userType = PlatfromSupport.PHONE.toString();
			userData = new HashMap<String, String>();
			userData.put("userType", userType);
		}
		O2obUser user = O2obUserManager.getInstance().getUser();
		user.setUsername(username);
		user.setPassword(password);
		user.setUsertype(userType);
		// Marks the stored user as a main-account login before the attempt, as autoLogin also
		// does.
		user.setMainAccountLoginStatus(true);
		O2obUserManager.getInstance().saveUser(user);
		startMainAccountLogin();
	}

	/**
	 * 启动主账号登录
	 */
    private void startMainAccountLogin() {
        // Resets OpenFireManager.loggingIn before the call and again in every callback, then maps
        // the outcome to handler codes. Code 0 on success starts MainActivity, 6 shows the generic
        // failure page and 7 shows the wrong-account-or-password failure page.
        OpenFireManager.loggingIn = false;
        OpenFireManager.login(new OpenFireManager.LoginCallback() {
            @Override
            public void onLoginSuccess() {
                OpenFireManager.loggingIn = false;
                sendLoginSuccessMessage();
            }

            @Override
            public void onLoginError() {
                OpenFireManager.loggingIn = false;
                messageHandler.sendEmptyMessage(6);
            }

            @Override
            public void onAuthFailure() {
                OpenFireManager.loggingIn = false;
                messageHandler.sendEmptyMessage(7);
            }
        });
    }

	/**
	 * 监听界面交互点击事件
	 */
	@Override
	public void onClick(View v) {
	    // Refused clicks are dropped before any handling.
	    if (!isClickAllowed()) {
	        return;
	    }
		switch (v.getId()) {
			case R.id.login: // 登录按钮
				loginWithPassword();
				break;
			case R.id.passwd_clear: // 输入框清除按钮
				clearPassword();
				break;
			case R.id.emailAdd_clear: // 输入框清除按钮
				clearAccount();
				break;
			case R.id.forgetPasswd:
				goToForgetPassword();
				break;
			case R.id.signUp:
				goToRegister();
                break;
			case R.id.serviceAgreement:
				openServiceAgreement();
				break;
			case R.id.signInRegister:
				returnToLoginFromEmailRegister();
				break;
			case R.id.signUpRegister:
			    submitRegister();
				break;
			case R.id.singInForgetPassword:
				returnToLoginFromForget();
				break;
			// Only the register page's code button reaches this case. The forget page's button has
			// the same id but is wired to sendCodeListener, which passes false.
			case R.id.getPhoneSecurityCode://注册界面的验证码
                sendCode(v, true);
				break;
			// passwordVisible is one flag shared by all three eye buttons. When it is true, a
			// press reveals the text and clears the flag; when it is false, a press masks the text
			// and sets it. It starts true, so the first press on any eye button reveals the text.
			case R.id.textView_eye_forget://眼睛按钮状态控制事件
				if (passwordVisible) {
					forgetPasswordEyeButton.setImageResource(R.drawable.eye_stare);
					newPasswordInput.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
					passwordVisible = false;
				} else {
					forgetPasswordEyeButton.setImageResource(R.drawable.eye_closing);
					newPasswordInput.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
					passwordVisible = true;
				}
				break;
			case R.id.changepwd_ok://修改密码
                // Checked in order, and the first failure is sent as a handler code: empty account
                // 18, empty code 35, an empty password field 42, passwords that differ 43.
                String pwd1 = newPasswordInput.getText().toString();
                String pwd2 = confirmPasswordInput.getText().toString();
                username = forgetAccountInput.getText().toString();
                String code = forgetSecurityCodeInput.getText().toString();
                if ("".equals(username)) {
                    Message message = new Message();
                    message.what = 18;
                    messageHandler.sendMessage(message);
                } else if ("".equals(code)) {
                    Message message = new Message();
                    message.what = 35;
                    messageHandler.sendMessage(message);
                } else if ("".equals(pwd1) || "".equals(pwd2)) {
                    Message message = new Message();
                    message.what = 42;
                    messageHandler.sendMessage(message);
                } else if (!pwd1.equals(pwd2)) {
                    Message message = new Message();
                    message.what = 43;
                    messageHandler.sendMessage(message);
                } else {
                    // Username and new password are RSA-encrypted and URL-encoded; the
                    // verification code goes as typed. username keeps the account, so the success
                    // path can log straight in with it.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", RsaEncoder.encryptAndUrlEncode(username));
                    params.put("newPassword", RsaEncoder.encryptAndUrlEncode(pwd1));
                    params.put("verificationCode", code);
                    ServerConfig.getInstance();
                    VolleyRequest.request("user?method=setPassword", params, new VolleyInterface(activity,
                            activity.getString(R.string.changing_password)) {

                        @Override
                        public void onSuccess(JSONObject response) {
                            onChangePasswordResponse(response, username, pwd1);
                        }

                        // A network error is only logged, and the form keeps its input for another
                        // try.
                        @Override
                        public void onError(VolleyError error) {
                            error.printStackTrace();
                        }
                    });
                }
				break;
			// Switching tabs only toggles visibility and isEmailRegister; the inputs keep their
			// text. submitRegister then reads the field set that isEmailRegister selects.
			case R.id.iphoneResgister:
				phoneRegisterTab.setBackgroundResource(R.drawable.select_textview_leftbuttom_circle_press);
				phoneRegisterTab.setTextColor(Color.parseColor("#2a6f4a"));
				emailRegisterTab.setBackgroundResource(R.drawable.select_textview_rightbuttom_circle_nomal);
				emailRegisterTab.setTextColor(Color.parseColor("#ffffff"));

				phoneNumberInput.setVisibility(View.VISIBLE);
				findViewById(R.id.registerCountryCode).setVisibility(View.VISIBLE);
				phoneSecurityCodeInput.setVisibility(View.VISIBLE);
				phoneGetCodeButton.setVisibility(View.VISIBLE);
				phonePasswordInput.setVisibility(View.VISIBLE);
				phoneEyeButton.setVisibility(View.VISIBLE);

				emailNumberInput.setVisibility(View.GONE);
				emailPasswordInput.setVisibility(View.GONE);
				emailPasswordConfirmInput.setVisibility(View.GONE);
				emailEyeButton.setVisibility(View.GONE);

				isEmailRegister = false;
				break;
			case R.id.EmailResgister:
				emailRegisterTab.setBackgroundResource(R.drawable.select_textview_rightbuttom_circle_press);
				emailRegisterTab.setTextColor(Color.parseColor("#2a6f4a"));
				phoneRegisterTab.setBackgroundResource(R.drawable.select_textview_leftbuttom_circle_nomal);
				phoneRegisterTab.setTextColor(Color.parseColor("#ffffff"));

				phoneNumberInput.setVisibility(View.GONE);
				findViewById(R.id.registerCountryCode).setVisibility(View.GONE);
				phoneSecurityCodeInput.setVisibility(View.GONE);
				phoneGetCodeButton.setVisibility(View.GONE);
				phonePasswordInput.setVisibility(View.GONE);
				phoneEyeButton.setVisibility(View.GONE);

				emailNumberInput.setVisibility(View.VISIBLE);
				emailPasswordInput.setVisibility(View.VISIBLE);
				emailPasswordConfirmInput.setVisibility(View.VISIBLE);
				emailEyeButton.setVisibility(View.VISIBLE);

				isEmailRegister = true;
				break;
			case R.id.textView_eye_forphone:
				if (passwordVisible) {
					phoneEyeButton.setImageResource(R.drawable.eye_stare);
					phonePasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					passwordVisible = false;
				} else {
					phoneEyeButton.setImageResource(R.drawable.eye_closing);
					phonePasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
					passwordVisible = true;
				}
				break;
			case R.id.textView_eye:
				if (passwordVisible) {
					emailEyeButton.setImageResource(R.drawable.eye_stare);
					emailPasswordInput.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
					passwordVisible = false;
				} else {
					emailEyeButton.setImageResource(R.drawable.eye_closing);
					emailPasswordInput.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
					passwordVisible = true;
				}

				break;
		}
	}

	private void loginWithPassword() {
		username = accountInput.getText().toString().toLowerCase();
		password = passwordInput.getText().toString();
		if (PlatfromSupport.QQ.toString().equals(userType)) {
			findViewById(R.id.dsf_qq_login).performClick();
		} else if (PlatfromSupport.SinaWeibo.toString().equals(userType)) {
			findViewById(R.id.dsf_weibo_login).performClick();
		} else if (PlatfromSupport.WeChat.toString().equals(userType)) {
			findViewById(R.id.dsf_weixin_login).performClick();
		} else if ("".equals(username)) {
			Message message = new Message();
			message.what = 18;
			messageHandler.sendMessage(message);
		} else if ("".equals(password)) {
			Message message = new Message();
			message.what = 19;
			messageHandler.sendMessage(message);
		} else if (isValidAccount(username)) {
			saveAccountAndLogin();
		} else {
			Message message = new Message();
			message.what = 9;
			messageHandler.sendMessage(message);
		}
		AppUtils.hideKeyboard(activity);
	}

	/**
	 * 修改密码成功自动登录
	 * @param inputUsername	用户名
	 * @param inputPw	用户密码
	 */
	private void loginWithCredentials(String inputUsername, String inputPw) {
		// Same routing as loginWithPassword, but the credentials are passed in instead of read
		// from the login fields. onChangePasswordResponse calls it so that a successful reset logs
		// in with the new password.
		username = inputUsername.toLowerCase();
		password = inputPw;
		if (PlatfromSupport.QQ.toString().equals(userType)) {
			findViewById(R.id.dsf_qq_login).performClick();
		} else if (PlatfromSupport.SinaWeibo.toString().equals(userType)) {
			findViewById(R.id.dsf_weibo_login).performClick();
		} else if (PlatfromSupport.WeChat.toString().equals(userType)) {
			findViewById(R.id.dsf_weixin_login).performClick();
		} else if ("".equals(username)) {
			Message message = new Message();
			message.what = 18;
			messageHandler.sendMessage(message);
		} else if ("".equals(password)) {
			Message message = new Message();
			message.what = 19;
			messageHandler.sendMessage(message);
		} else if (isValidAccount(username)) {
			saveAccountAndLogin();
		} else {
			Message message = new Message();
			message.what = 9;
			messageHandler.sendMessage(message);
		}
		AppUtils.hideKeyboard(activity);
	}

	private void clearPassword() {
		passwordInput.getText().clear();
	}

	private void clearAccount() {
		accountInput.getText().clear();
	}

	/**
	 * Copies the login account into the email register field, even while the phone tab is shown,
	 * switches to child 6 and sets register mode. From then on SMS codes and countdowns target the
	 * phone register inputs. emailNumberInput exists only after onResume has added a register
	 * page.
	 */
	private void goToRegister() {
		String account = accountInput.getText().toString();
		emailNumberInput.setText(account);
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
		viewFlipper.setDisplayedChild(6);
		codeMode = REGISTER_CODE_MODE;
	}

	/**
	 * Inserts the register page for the current locale at index 6 whenever viewMode shows that the
	 * other page, or none, was built before; this always happens on the first resume. While a
	 * WeChat authorization is pending it schedules authCancelCode after 1200 ms. Every platform
	 * callback cancels that event, so only a return without any callback falls back to the login
	 * page.
	 */
	@Override
    protected void onResume() {
	    super.onResume();
		if (AppUtils.isChinaLocale() && viewMode != 0) {
	        viewMode = 0;
		    viewFlipper.addView(createPhoneRegisterPage(R.layout.flipper_register_main), 6);
		} else if (!AppUtils.isChinaLocale() && viewMode != 1) {
	        viewMode = 1;
		    viewFlipper.addView(createEmailRegisterPage(R.layout.flipper_register_main_email), 6);
		}
		if (PlatfromSupport.WeChat.toString().equals(userType)) {
		    EventDispatcher.postEventDelayed(authCancelCode, 1200L);
		}
	}
	
	/**
	 * Carries the login account into the forget page, slides to child 2 and switches to forget
	 * mode.
	 */
	private void goToForgetPassword() {
		String account = accountInput.getText().toString();
		forgetAccountInput.setText(account);
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
		viewFlipper.setDisplayedChild(2);
		codeMode = FORGET_CODE_MODE;
	}

	//点击用户服务协议按钮事件，打开用户服务协议
	private void openServiceAgreement() {
		Intent serviceAgreementIntent = new Intent(this, HappyPetActivity.class);
		serviceAgreementIntent.putExtra("action", "serviceAgreement");
		startActivity(serviceAgreementIntent);
	}

	//注册界面返回登录界面
	private void returnToLoginFromEmailRegister() {
		//将注册界面的用户名填入登录界面对应输入框
		String account = isEmailRegister ? emailNumberInput.getText().toString() : phoneNumberInput.getText().toString();
		// Fills the login account from whichever register field was active, so after a successful
		// registration the new account is ready to log in. codeMode is not changed here.
		accountInput.setText(account);
		//对界面进行切换动画处理
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
		viewFlipper.setDisplayedChild(1);
	}
	
	//注册按钮被按下
	private void submitRegister() {
	    registerUsername = emailNumberInput.getText().toString().trim().replaceAll("\\s*", "");
		registerPassword = emailPasswordInput.getText().toString();
		registerPasswordConfirm = emailPasswordConfirmInput.getText().toString();
		// One Message per submission; each validation branch sends it at most once.
		Message message = new Message();
		// Email registration checks, in order: empty address -50, empty password -52, empty
		// confirmation -53, not an email address -54, passwords that differ -56. Only after all of
		// them pass does the encrypted request go out, with a locale of zh_CN or en_US.
		if(isEmailRegister){
            if (TextUtils.isEmpty(registerUsername)) {
				message.what = -50;
				messageHandler.sendMessage(message);
			} else if (TextUtils.isEmpty(registerPassword)) {
				message.what = -52;
				messageHandler.sendMessage(message);

			} else if (TextUtils.isEmpty(registerPasswordConfirm)) {
				message.what = -53;
				messageHandler.sendMessage(message);
			}else if(!ArrayUtils.isEmailAddress(registerUsername)){
                message.what = -54;
                messageHandler.sendMessage(message);

			} else if (!registerPassword.equals(registerPasswordConfirm)) {
				message.what = -56;
				messageHandler.sendMessage(message);
			} else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", RsaEncoder.encryptAndUrlEncode(registerUsername));
                params.put("password", RsaEncoder.encryptAndUrlEncode(registerPassword));
                params.put("locale", AppUtils.isChinaLocale() ? "zh_CN" : "en_US");
                ServerConfig.getInstance();
                VolleyRequest.request("user?method=register", params, new VolleyInterface(activity,
                        activity.getString(R.string.message_dialog_getpassword)) {

                    @Override
                    public void onSuccess(JSONObject response) {
                        onEmailRegisterResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        error.printStackTrace();
                    }
                });
            }
        }else{
            // Phone registration reads the phone fields into username and password, so those
            // fields are overwritten even when a check fails. The checks are: empty number 50,
            // empty code 51, empty password 52, and 53 when the number does not match the rule for
            // the selected country.
            String regitsterCountryCode = countryCode;
            username = phoneNumberInput.getText().toString().trim().replaceAll("\\s*", "");
            String securityCode = phoneSecurityCodeInput.getText().toString().trim();
            password = phonePasswordInput.getText().toString();

            if (username.isEmpty()) {
                message.what = 50;
                messageHandler.sendMessage(message);
            } else if (securityCode.isEmpty()) {
                message.what = 51;
                messageHandler.sendMessage(message);
            }else if(password.isEmpty()) {
                message.what = 52;
                messageHandler.sendMessage(message);
            }else if(!isPhoneMatchCountry(username, regitsterCountryCode)){
                message.what = 53;
                messageHandler.sendMessage(message);
            }
            else{
                // The country code and the SMS verification code are sent as typed, next to the
                // encrypted credentials.
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", RsaEncoder.encryptAndUrlEncode(username));
                params.put("password", RsaEncoder.encryptAndUrlEncode(password));
                params.put("country", regitsterCountryCode);
                params.put("verificationCode", securityCode);
                ServerConfig.getInstance();
                VolleyRequest.request("user?method=register", params, new VolleyInterface(activity,
                        activity.getString(R.string.message_dialog_getpassword)) {

                    @Override
                    public void onSuccess(JSONObject response) {
                        onPhoneRegisterResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        error.printStackTrace();
                    }
                });
            }
        }
	}
	
	
	/**
	 * Slides back to the login page with the account from the forget page and resets codeMode to
	 * login, so a later SMS code is dropped by handleBroadcast.
	 */
	private void returnToLoginFromForget() {
		//将输入框的用户名输入到登陆界面输入框中
		String account = forgetAccountInput.getText().toString();
		accountInput.setText(account);
		//对界面进行切换动画处理
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
		viewFlipper.setDisplayedChild(1);


		//将模式改为登录模式
		codeMode = LOGIN_CODE_MODE;
	}

	/**
	 * Maps the server status to handler codes: 0 to -20, which also copies the new account into
	 * the login field; 1 to 21; 22 to 39 for a wrong code; 21 to 22 for an existing account;
	 * anything else to 29. optInt yields 0 when statusCode is missing, so such a response counts
	 * as success.
	 */
	private void onEmailRegisterResponse(JSONObject response) {
		int statusCode = response.optInt("statusCode");
		Message message = new Message();
		if (statusCode == 0) {
		    // 注册成功
			message.what = -20;
			fillAccountFromRegister();
		} else if (statusCode == 1) {
			message.what = 21;
		} else if (statusCode == 22) {
			message.what = 39;
		} else if (statusCode == 21) {
			message.what = 22;
		} else {
		    // 服务器异常
			message.what = 29;
		}
		messageHandler.sendMessage(message);
	}
	
	/**
	 * Copies the registered account into the login field after a China email or phone registration
	 * and after a non-China email registration. A non-China phone registration leaves the field as
	 * it is.
	 */
	private void fillAccountFromRegister() {
		if (AppUtils.isChinaLocale() && isEmailRegister) {
		    accountInput.setText("" + emailNumberInput.getText().toString());
		} else if (AppUtils.isChinaLocale() && !isEmailRegister) {
		    accountInput.setText("" + phoneNumberInput.getText().toString());
		} else if (!AppUtils.isChinaLocale() && isEmailRegister) {
		    accountInput.setText("" + emailNumberInput.getText().toString());
		}
	}
	
	/**
	 * Same mapping as for email, except that success sends 20 and copies nothing here. The
	 * follow-up click on signInLink after the dialog closes then copies the phone number into the
	 * login field.
	 */
	private void onPhoneRegisterResponse(JSONObject response) {
		int statusCode = response.optInt("statusCode");
		Message message = new Message();
		if (statusCode == 0) {
			message.what = 20;
		} else if (statusCode == 1) {
			message.what = 21;
		} else if (statusCode == 22) {
			message.what = 39;
		} else if (statusCode == 21) {
			message.what = 22;
		} else {
			message.what = 29;
		}
		messageHandler.sendMessage(message);
	}

    /**
     * purge drops cancelled tasks from the queue, cancel stops the timer thread, and nulling the
     * field lets later calls skip the whole block.
     */
    private void cancelCountdown(){
        if(countdownTimer != null){
            countdownTimer.purge();
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    //将获取到的国家代码和国家区号对应的正则表达式储存为本地变量
    private void loadCountryList(ArrayList<HashMap<String,Object>> list) {
        // Entries that lack a zone or a rule are skipped, and a later duplicate zone overwrites an
        // earlier one. The map is created on the first usable entry, so an empty list leaves
        // countryRules as it was.
        for (HashMap<String,Object> o:list) {
            //将获取到的国家区号和对应的正则表达式储存为map集合赋给countryRules
            String zone = (String) o.get("zone");
            String rule = (String) o.get("rule");
            if(TextUtils.isEmpty(zone)||TextUtils.isEmpty(rule))
                continue;
            if(countryRules==null){
                countryRules = new HashMap<>();
            }
            countryRules.put(zone,rule);
        }
    }

    //判断手机号和国家区号输入是否匹配
    private boolean isPhoneMatchCountry(String phNum,String countrycode){
        // Strips a leading plus, so "+86" and "86" look up the same rule. matches() then requires
        // the whole number to fit the rule. An empty number, an unknown code or missing rules all
        // give false.
        if(countrycode.startsWith("+"))
            countrycode = countrycode.substring(1);
        if(TextUtils.isEmpty(phNum))
            return false;
        if(countryRules == null || countryRules.get(countrycode) == null)
            return false;
        Pattern p = Pattern.compile(countryRules.get(countrycode));
        Matcher m = p.matcher(phNum);
        return m.matches();

    }

    /**
     * Fades to the waiting page, child 5. dsfLoginListener and the retry button call it before
     * starting an authorization.
     */
    private void showLoadingPage(){
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        viewFlipper.setDisplayedChild(5);
    }

	/**
	 * 登录界面，布局文件
	 */
	private View createLoginPage(int layout) {
		// Outside mainland China the account field becomes an email field with the email hint and
		// icon. The account is prefilled from AppPreferences.getTempUsername(), and the clear
		// icons follow the text length and focus.
		View loginPage = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(layout, null);
		accountInput = (EditText) loginPage.findViewById(R.id.emailAdd);
		if (!AppUtils.isChinaLocale()) {
            accountInput.setHint(getResources().getString(R.string.emailStr));
            accountInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            Drawable drawable = getResources().getDrawable(R.drawable.rgs_email);
            accountInput.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		}
		passwordInput = (EditText) loginPage.findViewById(R.id.passwd);
		accountClearButton = (ImageView) loginPage.findViewById(R.id.emailAdd_clear);
		passwordClearButton = (ImageView) loginPage.findViewById(R.id.passwd_clear);
		accountInput.setText(AppPreferences.getTempUsername());
		// onCancel supplies the character pattern to the watcher. onResult shows the account clear
		// icon when the input has at least one character and hides it when the input is empty.
		accountInput.addTextChangedListener(new RegexTextWatcher(accountInput, new RegexTextWatcher.PatternSetter() {
			@Override
			public void onCancel() {
				setPattern("[\\u0400-\\u052fA-Z0-9a-z-/:;()$&@>,?!#%*_<\\\\^、“”+-=。￥]+");
			}

			@Override
			public void onResult(String input) {
				if (input.length() >= 1) {
					accountClearButton.setVisibility(View.VISIBLE);
				} else {
					accountClearButton.setVisibility(View.GONE);
				}
			}
		}));

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
	            // Shows the password clear icon as soon as the text is non-empty and hides it when
	            // the field is emptied.
	            if (s.length() >= 1) {
		            passwordClearButton.setVisibility(View.VISIBLE);
	            } else {
		            passwordClearButton.setVisibility(View.GONE);
	            }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
		// Focus on one field always hides the other field's clear icon. The focused field shows
		// its own icon only when it has text, and hides it when focus leaves.
		accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				passwordClearButton.setVisibility(View.GONE);
                if(!hasFocus){
                    accountClearButton.setVisibility(View.GONE);
                    return;
                }
                if(accountInput.getText().length() <= 0){
                    accountClearButton.setVisibility(View.GONE);
                }else{
                    accountClearButton.setVisibility(View.VISIBLE);
                }
			}
		});
		passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				accountClearButton.setVisibility(View.GONE);
				if(!hasFocus){
					passwordClearButton.setVisibility(View.GONE);
					return;
				}
				if(passwordInput.getText().length() <= 0){
					passwordClearButton.setVisibility(View.GONE);
				}else{
					passwordClearButton.setVisibility(View.VISIBLE);
				}
			}
		});

        // Both clear icons go through onClick, so the 500 ms debounce applies to them too.
        accountClearButton.setOnClickListener(this);
        passwordClearButton.setOnClickListener(this);

		loginButton = (Button) loginPage.findViewById(R.id.login);
		forgetPasswordLink = (TextView) loginPage.findViewById(R.id.forgetPasswd);
		signUpLink = (TextView) loginPage.findViewById(R.id.signUp);
		forgetPasswordLink.setOnClickListener(this);
		signUpLink.setOnClickListener(this);
		loginButton.setOnClickListener(this);

		// Done on the password keyboard presses the login button through enterKeyListener.
		passwordInput.setOnEditorActionListener(enterKeyListener);

		return loginPage;

	}

    /**
     * The account field requests the email input type in every locale; outside mainland China it
     * also gets the email hint and icon. Its code button uses sendCodeListener, while the eye,
     * confirm and back buttons use onClick.
     */
    private View createForgetPage(int layout) {
        View forgetPage = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(layout, null);
        forgetAccountInput = (EditText) forgetPage.findViewById(R.id.forgetPasswdUsername);
        forgetAccountInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if (!AppUtils.isChinaLocale()) {
            forgetAccountInput.setHint(getResources().getString(R.string.emailStr));
            Drawable drawable = getResources().getDrawable(R.drawable.rgs_email);
            forgetAccountInput.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        forgetSecurityCodeInput = (EditText) forgetPage.findViewById(R.id.changePwdSecurityCode);
        forgetGetCodeButton = (TextView) forgetPage.findViewById(R.id.getPhoneSecurityCode);
        newPasswordInput = (EditText) forgetPage.findViewById(R.id.changePsw1);
        confirmPasswordInput = (EditText) forgetPage.findViewById(R.id.changePsw2);
        forgetPasswordEyeButton = (ImageButton) forgetPage.findViewById(R.id.textView_eye_forget);
        forgetPasswordEyeButton.setOnClickListener(this);
        forgetPage.findViewById(R.id.changepwd_ok).setOnClickListener(this);
        forgetPage.findViewById(R.id.singInForgetPassword).setOnClickListener(this);
        forgetGetCodeButton.setOnClickListener(sendCodeListener);
        return forgetPage;
    }

    //创建地区为非中国大陆的注册界面
    private View createEmailRegisterPage(int layout) {
        // Register page for regions outside mainland China. It binds only the email inputs and
        // forces isEmailRegister to true, so the phone fields stay null unless a phone page was
        // built earlier.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View registerPage = inflater.inflate(layout, null);
	    isEmailRegister = true;
		//确定服务协议显示
		addServiceAgreement(inflater, registerPage);

		signUpButton = (Button) registerPage.findViewById(R.id.signUpRegister);
		emailNumberInput = (EditText) registerPage.findViewById(R.id.emailNumber);
		emailPasswordInput = (EditText) registerPage.findViewById(R.id.passwdRegisterForEmail);
		emailPasswordConfirmInput = (EditText) registerPage.findViewById(R.id.passwdRegisterForEmail2);
		emailEyeButton = (ImageButton) registerPage.findViewById(R.id.textView_eye);
		signInLink = (TextView) registerPage.findViewById(R.id.signInRegister);

		emailEyeButton.setOnClickListener(this);
		signUpButton.setOnClickListener(this);
		signInLink.setOnClickListener(this);

		return registerPage;
    }
    //确定服务协议显示
    private void addServiceAgreement(LayoutInflater inflater, View registerPage) {
        // Inflates the horizontal agreement row for a Chinese locale and the vertical one
        // otherwise. It then looks up the link again from the page root and wires it to onClick.
        LinearLayout fuwuxieyi_liner = (LinearLayout) registerPage.findViewById(R.id.fuwuxieyi_liner);
	    if (!"hoison".equals("happypet")) {
	        if (AppUtils.isChineseLocale()) {
		        fuwuxieyi_liner.addView(inflater.inflate(R.layout.layout_service_agreenebt_horizontal, null));
		        serviceAgreementLink = (TextView) fuwuxieyi_liner.findViewById(R.id.serviceAgreement);
		    } else {
		        fuwuxieyi_liner.addView(inflater.inflate(R.layout.layout_service_agreenebt_vertical, null));
		        serviceAgreementLink = (TextView) fuwuxieyi_liner.findViewById(R.id.serviceAgreement);
		    }
	        serviceAgreementLink = (TextView) registerPage.findViewById(R.id.serviceAgreement);
	        serviceAgreementLink.setOnClickListener(this);
	        serviceAgreementLink.setText(getResources().getString(R.string.register_service_agreement));
	        // setFlags replaces the whole flag set, anti-aliasing included, so anti-aliasing is
	        // switched back on right after underlining.
	        serviceAgreementLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
	        serviceAgreementLink.getPaint().setAntiAlias(true);
	    }
    }
	//创建地区为“中国大陆”的注册界面
	private View createPhoneRegisterPage(int layout) {
        // Register page for mainland China. It holds both phone and email inputs behind two tabs,
        // so it binds both sets. The country code label opens the picker through
        // countryPickListener, and the code button goes through onClick, which calls sendCode with
        // invokedFromPhone true.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View registerPage = inflater.inflate(layout, null);

		addServiceAgreement(inflater, registerPage);

	      //中国大陆申请click
	    signUpButton        = (Button)registerPage.findViewById(R.id.signUpRegister);
	    signInLink          = (TextView) registerPage.findViewById(R.id.signInRegister);
	    
	    phoneNumberInput     = (EditText) registerPage.findViewById(R.id.phoneNumber);
	    phonePasswordInput   = (EditText) registerPage.findViewById(R.id.passwdRegisterForPhone);
	    phoneSecurityCodeInput = (EditText) registerPage.findViewById(R.id.phoneSecurityCode);
	    phoneGetCodeButton      = (TextView) registerPage.findViewById(R.id.getPhoneSecurityCode);//获取验证码

	    emailNumberInput = (EditText) registerPage.findViewById(R.id.emailNumber);
		emailPasswordInput = (EditText) registerPage.findViewById(R.id.passwdRegisterForEmail);
		emailPasswordConfirmInput = (EditText) registerPage.findViewById(R.id.passwdRegisterForEmail2);
	    emailEyeButton = (ImageButton) registerPage.findViewById(R.id.textView_eye);
	    phoneEyeButton = (ImageButton) registerPage.findViewById(R.id.textView_eye_forphone);

		phoneRegisterTab = (TextView) registerPage.findViewById(R.id.iphoneResgister);
		emailRegisterTab = (TextView) registerPage.findViewById(R.id.EmailResgister);

	    emailEyeButton.setOnClickListener(this);
	    phoneEyeButton.setOnClickListener(this);
	    signUpButton.setOnClickListener(this);
	    signInLink.setOnClickListener(this);
	    phoneGetCodeButton.setOnClickListener(this);
	    registerPage.findViewById(R.id.registerCountryCode).setOnClickListener(countryPickListener);

		phoneRegisterTab.setOnClickListener(this);
		emailRegisterTab.setOnClickListener(this);
	    return registerPage;
    }

	/**
	 * 正在登录页面
	 */
	private View createLoadingPage(int layout) {
		View loading = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(layout, null);
		return loading;
	}

	/**
	 * 登录失败页面
	 */
	private View createLoadFailPage(int layout) {
		// Failure page, child 4. Handler codes write the reason into loadingFailBody; retry
		// repeats the last route and the logout link returns to the login page.
		View loadFail = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(layout, null);
		loadingFailBody = (TextView) loadFail.findViewById(R.id.loading_fail_body);
		retryButton = (Button) loadFail.findViewById(R.id.loading_retry);
		logoutLink = (TextView) loadFail.findViewById(R.id.log_out_textview);
		retryButton.setOnClickListener(retryLoginListener);
		logoutLink.setOnClickListener(backToLoginListener);
		return loadFail;
	}

	/**
	 * 登录等待页面
	 */
    private View createLoadingMainPage(int layout) {
        View loadMain = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
        // The spinner animation is started once, when the waiting page is built.
        rotateIcon = (ImageView) loadMain.findViewById(R.id.rotate_icon);
        rotateIcon.startAnimation(AppUtils.createRotateAnimation());
        return loadMain;
    }

	/**
	 * 第一个载入页面
	 */
	private View createLauncherPage(int layout) {
	    View ichatLoading = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
	    return ichatLoading;
	}

    /**
     * Starts true; the eye cases in onClick read it and flip it.
     */
    private boolean passwordVisible = true;
    private ImageView rotateIcon = null;

    /** 第三方登录、注册用户ok **/
    @Override
    public void onComplete(Platform platform, int arg1, HashMap<String, Object> result) {
        // Cancels the pending authCancelCode fallback first, because a result has arrived.
        EventDispatcher.cancelEvent(authCancelCode);

        // 8: 获取用户信息
        if (arg1 == 8) {
            // For a user-info result the platform's user id becomes username and its token becomes
            // password. WeChat is the exception: its refresh_token is used instead. Together with
            // userType they make up userData for MainActivity, and createUserAfterAuth stores the
            // user and starts the server login. A null platform is treated as a login failure,
            // code 6.
            if (platform != null) {
                Logger.logError("LoginActivity", "授权成功!");
                PlatformDb db = platform.getDb();
                // 通过DB获取各种数据
                username = db.getUserId();
                password = db.getToken();
                if (db.getPlatformNname().equals(Wechat.NAME)) {
                    password = db.get("refresh_token");
                }
                userData = new HashMap<String, String>();
                userData.put("openid", username);
                userData.put("access_token", password);
                userData.put("name", db.getUserName());
                userData.put("user_icon_url", db.getUserIcon());
                userData.put("userType", userType);
                createUserAfterAuth();
            } else {
                messageHandler.sendEmptyMessage(6);
            }
        }
    }

    /**
     * Only failures of the user-info action (8) are reported. A missing WeChat or QQ client gets
     * its own toast code, and any other error gets the auth-failed code. Errors of other actions
     * only post authCancelCode. Every route ends on the login page through onMessage.
     */
    @Override
    public void onError(Platform platform, int arg1, Throwable throwable) {
        EventDispatcher.cancelEvent(authCancelCode);
        if (arg1 == 8) {
            throwable.printStackTrace();
            if (throwable instanceof WechatClientNotExistException) {
                EventDispatcher.postEvent(wechatMissingCode);
            } else if (throwable instanceof QQClientNotExistException) {
                EventDispatcher.postEvent(qqMissingCode);
            } else {
                EventDispatcher.postEvent(authFailedCode);
            }
        } else {
            EventDispatcher.postEvent(authCancelCode);
        }
    }

    /**
     * Returns to the login page directly, clears userType and resets the stored user, so a later
     * autoLogin does not retry the cancelled platform.
     */
    @Override
    public void onCancel(Platform platform, int arg1) {
        EventDispatcher.cancelEvent(authCancelCode);
        viewFlipper.setDisplayedChild(1);
        userType = null;
        O2obUserManager.getInstance().resetUser();
    }

    /**
     * Receives the EventDispatcher codes on the main thread. Each one shows the login page, with a
     * toast naming the missing client or the failed authorization where one applies.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {

        switch (msg.what) {
            case wechatMissingCode:
                ToastUtils.showToastResource(R.string.account_please_install_weixin_client);
                viewFlipper.setDisplayedChild(1);
                break;
            case qqMissingCode:
                ToastUtils.showToastResource(R.string.qq_client_inavailable);
                viewFlipper.setDisplayedChild(1);
                break;
            case authFailedCode:
                ToastUtils.showToastResource(R.string.weibosdk_demo_toast_auth_failed);
                viewFlipper.setDisplayedChild(1);
                break;
            case authCancelCode:
                viewFlipper.setDisplayedChild(1);
                break;
            default:
                break;
        }
    }

    /**
     * Turns the numeric codes into UI. Most codes set a dialog title and text. Failure-page codes
     * fill loadingFailBody, show child 4 and skip the dialog. Code 0 leaves for MainActivity.
     */
    private class MessageHandler extends Handler {

        /**
         * Remembered so that the dialog callback, which runs later, knows which code opened the
         * dialog.
         */
        private int lastMessageWhat = 0;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            /*
             -20 : 注册成功
             -50 : 邮箱 号码为空
             -52 : 邮箱  密码为空
             -53 : 邮箱  重复密码为空
             -54 : 邮箱 格式不正确
             -56 : 邮箱  两个密码不一致
             0 : 用户登入成功
             6 : 登入失败
             7 : 账号或密码错误
             9 : 手机号/邮箱格式错误
             10 : 未知错误
             11 : 网络不可用,请检查网络
             14 : 登入失败,用户或密码错误
             18 : 用户名为空
             19 : 密码为空
             20 : 注册成功
             21 : 注册失败
             22 : 账号已存在
             24 : 重复密码为空
             25 : 两次输入的密码不一致
             26 : 网络不可用
             27 : EMAIL为空
             28 : 登录不可用,请检查网络
             29 : 注册失败,服务器异常
             31 : 您输入的用户账号不存在。
             32 : 您所输入的用户尚未激活
             34 : 服务器无法请求修改密码所需验证码
             35 : 认证码为空
             36 : 修改密码失败，认证码错误
             39 : 注册失败，认证码错误
             42 : 新密码为空
             43 : 两次输入的密码不一致
             50 : 手机号为空
             51 : 认证码为空
             52 : 密码为空
             53 : 手机格式错误
             54 : 验证码错误
             56 : 请获取验证码
             701 : 修改密码成功
             702 : 修改密码失败
              */
            String dialogContent = "";
            String dialogTitle = "";
            lastMessageWhat = msg.what;
            // Defaults to true, so a code with no case still opens a dialog, with an empty title
            // and text.
            boolean showDialog = true;
            //  错误消息处理
            switch (lastMessageWhat) {
                case -56:
                    dialogTitle = (String) getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.email_psd_not_difference);
                    break;
                case -54:
                    dialogTitle = (String) getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.email_not_invalid);
                    break;
                case -53:
                    dialogTitle = (String) getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.emailpassword_not_empty_two);
                    break;
                case -52:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.emailpassword_not_empty);
                    break;
                case -50:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.emailnumber_not_empty);
                    break;
                case -20:
                    dialogTitle = getString(R.string.message_dialog_user_register);
                    dialogContent = getString(R.string.register_succeed_email);
                    break;
                // Success: flags the login as in progress, enables auto-reconnect and clears the
                // suppressed update prompts. It then starts MainActivity with isInit and userData
                // and finishes this activity; the return skips the dialog.
                case 0:
                    O2obLoginManager.getInstance().loginInProgress = true;
                    AppConfig.getInstance().autoReconnect = true;
                    AccountManager.getInstance().clearNoShowUpdatePrompts();
                    Intent connectIntent = new Intent();
                    connectIntent.setClass(LoginActivity.this, MainActivity.class);
                    connectIntent.putExtra("isInit", true);
                    connectIntent.putExtra("userData", userData);
                    startActivity(connectIntent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finish();
                    return;
                // Generic failure: shows the failure page and removes all third-party accounts, so
                // the next platform login authorizes again.
                case 6:
                    loadingFailBody.setText(getString(R.string.login_fault));
                    viewFlipper.setDisplayedChild(4);
                    setFadeAnimations();
                    showDialog = false;
                    ThirdpartyLogoutUtil.removeAllAccounts(activity);
                    break;
                // The server rejected the credentials. Same failure-page flow as 6, with the
                // wrong-account-or-password text.
                case 7:
                    dialogContent = getString(R.string.loginpage_login_fail_account_password_error);
                    loadingFailBody.setText(dialogContent);
                    viewFlipper.setDisplayedChild(4);
                    setFadeAnimations();
                    showDialog = false;
                    ThirdpartyLogoutUtil.removeAllAccounts(activity);
                    break;
                // The format hint follows the locale: phone-number wording for Chinese locales
                // other than Taiwan, email wording otherwise.
                case 9:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = AppUtils.isChineseLocale() && !AppUtils.isTaiwanLocale() ? getString(R.string.phonenumber__layout_error) : getString(R.string.email_format_error);
                    break;
                case 10:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.unkonw_error);
                    loadingFailBody.setText(dialogContent);
                    viewFlipper.setDisplayedChild(4);
                    showDialog = false;
                    break;
                case 11:
                    dialogContent = getString(R.string.network_unable_checknetwork);
                    loadingFailBody.setText(dialogContent);
                    viewFlipper.setDisplayedChild(4);
                    setFadeAnimations();
                    showDialog = false;
                    break;
                case 14:
                    dialogTitle = getString(R.string.message_dialog_user_login);
                    dialogContent = getString(R.string.loginfault_user_password_error);
                    loadingFailBody.setText(dialogContent);
                    viewFlipper.setDisplayedChild(4);
                    showDialog = false;
                    break;
                case 17:
                    loadingFailBody.setText(R.string.login_fault_userorpassword_error);
                    viewFlipper.setDisplayedChild(4);
                    setFadeAnimations();
                    showDialog = false;
                    break;
                case 18:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getResources().getText(
                            R.string.AccountName_not_empty).toString();
                    break;
                case 19:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.password_not_empty);
                    break;
                case 20:
                    dialogTitle = getString(R.string.message_dialog_user_register);
                    dialogContent = getString(R.string.register_succeed);
                    break;
                case 21:
                    dialogTitle = getString(R.string.message_dialog_user_register);
                    dialogContent = getString(R.string.register_fault);
                    break;
                // The account already exists. The code countdown is stopped and the active
                // get-code button is restored; on the register page this happens only for phone
                // registration.
                case 22:
                    dialogTitle = getString(R.string.message_dialog_user_register);
                    dialogContent = getString(R.string.register_fault_user_isexist);
                    cancelCountdown();
                    if (codeMode == REGISTER_CODE_MODE) {
                        if (!isEmailRegister) {
                            phoneGetCodeButton.setText(R.string.account_manager_default_get_chech_code);
                            phoneGetCodeButton.setEnabled(true);
                        }
                    } else if (codeMode == FORGET_CODE_MODE) {
                        forgetGetCodeButton.setText(R.string.account_manager_default_get_chech_code);
                        forgetGetCodeButton.setEnabled(true);
                    }
                    break;
                case 24:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getResources().getText(R.string.re_enter_password_not_empty).toString();
                    break;
                case 25:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getResources().getText(R.string.password_not_match).toString();
                    break;
                case 26:
                    // 网络连接超时
                    loadingFailBody.setText(R.string.login_fault_network_error);
                    viewFlipper.setDisplayedChild(4);
                    setFadeAnimations();
                    showDialog = false;
                    break;
                case 27:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.email_not_empty);
                    break;
                case 28:
                    // 网络未连接
                    loadingFailBody.setText(R.string.login_fault_network_unable);
                    viewFlipper.setDisplayedChild(4);
                    showDialog = false;
                    break;
                case 29:
                    dialogTitle = getString(R.string.message_dialog_user_register);
                    dialogContent = getString(R.string.register_fault_server_error);
                    break;
                case 30:
                    loadingFailBody.setText(R.string.login_fault_login_timeout);
                    viewFlipper.setDisplayedChild(4);
                    setFadeAnimations();
                    showDialog = false;
                    break;
                case 31:
                    dialogTitle = getString(R.string.message_dialog_find_password);
                    dialogContent = getString(R.string.find_password_user_unexist);
                    break;
                case 32:
                    dialogTitle = getString(R.string.message_dialog_find_password);
                    dialogContent = getString(R.string.find_password_user_unactivate);
                    break;
                case 34:
                    dialogTitle = getString(R.string.message_dialog_find_password);
                    dialogContent = getString(R.string.server_error_cannot_getauthcode);
                    break;
                case 35:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.authcode_cannot_empty);
                    break;
                case 36:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.passwodr_changefault_authcode_error);
                    break;
                // Same reset as 22, for the status 22 that onSendCodeResponse reports from a code
                // request. Here the register button is restored only in a mainland China locale.
                case 37:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.register_fault_user_isexist2);
                    cancelCountdown();
                    if (codeMode == REGISTER_CODE_MODE) {
                        if (AppUtils.isChinaLocale()) {
                            phoneGetCodeButton.setText(R.string.account_manager_default_get_chech_code);
                            phoneGetCodeButton.setEnabled(true);
                        }
                    } else if (codeMode == FORGET_CODE_MODE) {
                        forgetGetCodeButton.setText(R.string.account_manager_default_get_chech_code);
                        forgetGetCodeButton.setEnabled(true);
                    }
                    break;
                case 39:
                    dialogTitle = getString(R.string.message_dialog_user_register);
                    dialogContent = getString(R.string.register_fault_authcode_error);
                    break;
                case 40:
                    dialogContent = getString(R.string.network_connect_fault);
                    loadingFailBody.setText(dialogContent);
                    viewFlipper.setDisplayedChild(4);
                    showDialog = false;
                    break;
                case 41:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.passwodr_changefault_server_error);
                    break;
                case 42:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.passwodr_cannot_empty);
                    break;
                case 43:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.two_input_passwod_unsame);
                    break;
                case 50:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.phonenumber_not_empty);
                    break;
                case 51:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.authcode_cannot_empty);
                    break;
                case 52:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.password_not_empty);
                    break;
                case 53:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.phone_number_unable);
                    break;
                case 54:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.authcode_error);
                    break;
                case 56:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.account_manager_default_get_chech_code);
                    break;
                case 701:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.message_dialog_content_pastwordchangesucess);
                    break;
                case 702:
                    dialogTitle = getString(R.string.message_dialog_system_alert);
                    dialogContent = getString(R.string.message_dialog_content_pastwordchangefault);
                    break;
                default:
                    break;
            }
            // The dialog callback uses lastMessageWhat. After 20 or -20 it clicks signInLink,
            // which returns to the login page with the new account; after 701 it clicks the forget
            // page's back button.
            if (showDialog) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("title", dialogTitle);
                params.put("content", dialogContent);
                DialogHelper.showConfirmDialog(activity, params, false, new TimeoutCallback() {
                    @Override
                    public void onStatus(boolean status) {
                        // 对话框验证完成之后的操作
                        Logger.logError("dialog_getReturn", "" + status);
                        if (lastMessageWhat == 20 || lastMessageWhat == -20) {
                            signInLink.performClick();
                        } else if (lastMessageWhat == 701) {
                            findViewById(R.id.singInForgetPassword).performClick();
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets the fade pair for the next flipper switch. Several callers run it after
     * setDisplayedChild, so there it shapes the following switch rather than the one just made.
     */
    private void setFadeAnimations() {
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
    }

    /**
     * 设置布局并获取控件
     */
    private void initContentView(){
       // Binds the root layout, the logo that is animated at launch, and the flipper that every
       // page is added to; all later setup depends on these.
       setContentView(R.layout.login_main);
       logoImage = (ImageView) findViewById(R.id.logo);
       viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
       if ("hoison".equals("happypet")) {
          findViewById(R.id.iv_copyright).setVisibility(View.GONE);
       }
    }

    /**
     * 注册广播接收器
     */
    private void setupReceivers(){
       registerEventReceivers();
    }

    /**
     * 清理控件数据
     */
    private void clearRegisterFields() {
       // Resets the forget page after a successful password change: the account, code and both
       // password fields are emptied and the code button label is restored.
       forgetAccountInput.setText("");
       forgetSecurityCodeInput.setText("");
       newPasswordInput.setText("");
       confirmPasswordInput.setText("");
       forgetGetCodeButton.setText(getString(R.string.account_manager_default_get_chech_code));
    }

    //选择国家区号
    private OnClickListener countryPickListener = new OnClickListener() {
        // Opens HappyPetActivity with the CountryGet action for request 1001. onActivityResult
        // reads the chosen code when the result code is also 1001.
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, HappyPetActivity.class);
            intent.putExtra("action", "CountryGet");
            startActivityForResult(intent, 1001);
        }
    };

    //获取验证码按键监听事件
    private OnClickListener sendCodeListener = new OnClickListener(){
        // Forget-page variant: invokedFromPhone false makes onSendCodeResponse re-enable the
        // forget button.
        @Override
        public void onClick(View v) {
            sendCode(v, false);
        }
    };
    /**
     * Each platform button shows the waiting page first and then starts that platform's
     * authorization. loginWithPassword and autoLogin reach these buttons through performClick.
     */
    private OnClickListener dsfLoginListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showLoadingPage();
            switch (v.getId()) {
                case R.id.dsf_weixin_login:
                    loginWechat();
                    break;
                case R.id.dsf_weibo_login:
                    loginWeibo();
                    break;
                case R.id.dsf_qq_login:
                    loginQq();
                    break;
                case R.id.dsf_facebook_login:
                    loginFacebook();
                    break;
                case R.id.dsf_twitter_login:
                    loginTwitter();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Inserts the Facebook/Twitter row at position 1 of the platform bar and wires all five
     * platform buttons to dsfLoginListener. The performClick calls elsewhere in this class depend
     * on this wiring.
     */
    private void addQtLoginButtons() {
        LinearLayout dsfLoginLayout = (LinearLayout) findViewById(R.id.dsf_layout);
        View qtLoginLayout = LayoutInflater.from(activity).inflate(R.layout.layout_dsf_login_qt, null);
        dsfLoginLayout.addView(qtLoginLayout, 1);

        qtLoginLayout.findViewById(R.id.dsf_facebook_login).setOnClickListener(dsfLoginListener);
        qtLoginLayout.findViewById(R.id.dsf_twitter_login).setOnClickListener(dsfLoginListener);
        findViewById(R.id.dsf_qq_login).setOnClickListener(dsfLoginListener);
        findViewById(R.id.dsf_weibo_login).setOnClickListener(dsfLoginListener);
        findViewById(R.id.dsf_weixin_login).setOnClickListener(dsfLoginListener);
    }

    /**
     * Offline entry. With a stored username and password, the devices are saved offline for that
     * user and code 0 opens MainActivity without a server login; otherwise the login page is
     * shown.
     */
    private void loginWithLocalAccount() {
        // 没有网络连接,直接进入本地数据展示
        if (!"".equals(username) && !"".equals(password)) {
            showLoadingPage();
            Message msg = new Message();
            DeviceManager.getInstance().saveDevicesOffline(username);
            OpenFireManager.loggingIn = false;
            msg.what = 0;
            messageHandler.sendMessage(msg);
        } else {
            showLoginPage();
        }
    }

	/**
	 * Chooses the startup login from the stored user. PHONE or EMAIL with both credentials fills
	 * the login fields, marks a main-account login, shows the waiting page and logs in.
	 * MAIN_ACCOUNT follows thirdPartyType through the platform buttons. Any other type follows
	 * userType; when nothing matches, the login page is shown.
	 */
	private void autoLogin() {
		if ((PlatfromSupport.PHONE.toString().equals(userType)
	        || PlatfromSupport.EMAIL.toString().equals(userType))
	            && !"".equals(username) && !"".equals(password)) {
	        // 手机用户和邮箱用户
	        AppUtils.hideKeyboard(activity);
	        accountInput.setText(username);
	        passwordInput.setText(password);
	        O2obUser user = O2obUserManager.getInstance().getUser();
	        user.setMainAccountLoginStatus(true);
	        O2obUserManager.getInstance().saveUser(user);
	        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
	        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
	        viewFlipper.setDisplayedChild(5);
	        startMainAccountLogin();
        } else if (PlatfromSupport.MAIN_ACCOUNT.toString().equals(userType)) {
            // 主账号，根据thirdPartyType进行判断用哪一种登录方式
            if (PlatfromSupport.QQ.toString().equals(thirdPartyType)) {//自动登录QQ
                findViewById(R.id.dsf_qq_login).performClick();
            } else if (PlatfromSupport.SinaWeibo.toString().equals(thirdPartyType)) {//自动登录SinaWeibo
                findViewById(R.id.dsf_weibo_login).performClick();
            } else if (PlatfromSupport.WeChat.toString().equals(thirdPartyType)) {//自动登录WeChat
                findViewById(R.id.dsf_weixin_login).performClick();
            } else if (PlatfromSupport.Facebook.toString().equals(thirdPartyType)) {//自动登录Facebook
                findViewById(R.id.dsf_facebook_login).performClick();
            } else if (PlatfromSupport.Twitter.toString().equals(thirdPartyType)) {//自动登录Twitter
                findViewById(R.id.dsf_twitter_login).performClick();
            } else {
                showLoginPage();
            }
        } else {//第三方登录用户，根据userType判断登录方式
            // Depending on the locale, a platform is started either through its button, which
            // shows the waiting page first, or through its login method directly, which leaves the
            // current page on screen. QQ, Weibo and WeChat use the button in mainland China;
            // Facebook and Twitter use it outside. Example: a stored Facebook user in China calls
            // loginFacebook directly.
            if (PlatfromSupport.QQ.toString().equals(userType) && AppUtils.isChinaLocale()) {//自动登录QQ
                findViewById(R.id.dsf_qq_login).performClick();
            } else if (PlatfromSupport.QQ.toString().equals(userType) && !AppUtils.isChinaLocale()) {
                loginQq();
            } else if (PlatfromSupport.SinaWeibo.toString().equals(userType) && AppUtils.isChinaLocale()) {//自动登录SinaWeibo
                findViewById(R.id.dsf_weibo_login).performClick();
            } else if (PlatfromSupport.SinaWeibo.toString().equals(userType) && !AppUtils.isChinaLocale()) {
                loginWeibo();
            } else if (PlatfromSupport.WeChat.toString().equals(userType) && AppUtils.isChinaLocale()) {//自动登录WeChat
                findViewById(R.id.dsf_weixin_login).performClick();
            } else if (PlatfromSupport.WeChat.toString().equals(userType) && !AppUtils.isChinaLocale()) {
                loginWechat();
            } else if (PlatfromSupport.Facebook.toString().equals(userType) && !AppUtils.isChinaLocale()) {
                findViewById(R.id.dsf_facebook_login).performClick();
            } else if (PlatfromSupport.Facebook.toString().equals(userType) && AppUtils.isChinaLocale()) {
                loginFacebook();
            } else if (PlatfromSupport.Twitter.toString().equals(userType) && !AppUtils.isChinaLocale()) {
                findViewById(R.id.dsf_twitter_login).performClick();
            } else if (PlatfromSupport.Twitter.toString().equals(userType) && AppUtils.isChinaLocale()) {
                loginTwitter();
            } else {//显示登录界面
                showLoginPage();
            }
        }
    }

    /**
     * Shows the login page, child 1, and sets the fade pair for later switches.
     */
    private void showLoginPage() {
        viewFlipper.setDisplayedChild(1);
        setFadeAnimations();
    }

    /**
     * Code 0 makes the handler start MainActivity.
     */
    private void sendLoginSuccessMessage() {
        Message msg = new Message();
        msg.what = 0;
        messageHandler.sendMessage(msg);
    }

    /** qq登录 **/
    private void loginQq() {
        // userType is set before authorizing because onComplete copies it into userData and
        // createUserAfterAuth uses it to describe the stored user. The other platform login
        // methods follow the same pattern.
        userType = PlatfromSupport.QQ.toString();
        authorizePlatform(QQ.NAME);
    }

    /** 微博登录 **/
    private void loginWeibo() {
        userType = PlatfromSupport.SinaWeibo.toString();
        authorizePlatform(SinaWeibo.NAME);
    }

    private void loginFacebook() {
        userType = PlatfromSupport.Facebook.toString();
        authorizePlatform(Facebook.NAME);
    }

    /** twitter **/
    private void loginTwitter() {
        userType = PlatfromSupport.Twitter.toString();
        authorizePlatform(Twitter.NAME);
    }

    /** weixin **/
    private void loginWechat() {
        userType = PlatfromSupport.WeChat.toString();
        authorizePlatform(Wechat.NAME);
    }

    /**
     * A platform that already holds a valid authorization has its account removed and its cookies
     * cleared on authorize, so every login runs a fresh authorization. showUser(null) starts the
     * user-info action, whose outcome arrives in onComplete, onError or onCancel with action code
     * 8.
     */
    private void authorizePlatform(String platName) {
        Platform platform = ShareSDK.getPlatform(this, platName);
        if (platform.isValid()) {
            platform.removeAccount(true);
            ShareSDK.removeCookieOnAuthorize(true);
        }
        platform.SSOSetting(false);
        platform.setPlatformActionListener(this);
        platform.showUser(null);
    }

    /**
     * Status 0 stores the new password, clears the forget page and logs in with the new
     * credentials before sending 701. Status 1 gives 702, 22 gives the wrong-code message 36, and
     * anything else 41. A missing statusCode reads as 0. obtainMessage returns a message already
     * bound to messageHandler.
     */
    private void onChangePasswordResponse(JSONObject response, String username, String password) {
        int statusCode = response.optInt("statusCode");
        Message msg = messageHandler.obtainMessage();
        if (statusCode == 0) {
            O2obUserManager.getInstance().updatePassword(password);
            clearRegisterFields();
            loginWithCredentials(username, password);
            msg.what = 701;
        } else if (statusCode == 1) {
            msg.what = 702;
        } else if (statusCode == 22) {
            // 验证码错误或已过期
            msg.what = 36;
        } else {
            // 服务器异常
            msg.what = 41;
        }
        messageHandler.sendMessage(msg);
    }

    /**
     * Builds a new stored user rather than editing the current one. A platform user gets nickname,
     * icon, type, the platform id as username, the token as password, thirdPartyUserType and a
     * description string for the platform. The user is saved before startMainAccountLogin runs.
     */
    private void createUserAfterAuth() {
        O2obUser user = new O2obUser();
        if (PlatfromSupport.EMAIL.toString().equals(userType)) {
            user.setUsername(username);
            user.setPassword(password);
            user.setUsertype(PlatfromSupport.EMAIL.toString());
            user.setUserDescription(username);
        } else {
            user.setNickname(userData.get("name"));
            user.setUsericon(userData.get("user_icon_url"));
            user.setUsertype(userData.get("userType"));
            user.setUsername(username);
            user.setPassword(password);
            user.setThirdPartyUserType(userType);
            if (PlatfromSupport.QQ.toString().equals(userType)) {
                user.setUserDescription(activity.getString(R.string.account_manager_type_qq));
            } else if (PlatfromSupport.SinaWeibo.toString().equals(userType)) {
                user.setUserDescription(activity.getString(R.string.account_manager_type_sina));
            } else if (PlatfromSupport.WeChat.toString().equals(userType)) {
                user.setUserDescription(activity.getString(R.string.account_manager_type_weixin));
            } else if (PlatfromSupport.Twitter.toString().equals(userType)) {
                user.setUserDescription(activity.getString(R.string.account_manager_type_twitter));
            } else if (PlatfromSupport.Facebook.toString().equals(userType)) {
                user.setUserDescription(activity.getString(R.string.account_manager_type_facebook));
            }
        }
        O2obUserManager.getInstance().saveUser(user);
        startMainAccountLogin();
    }

    private void sendCode(View v, final boolean invokedFromPhone) {
        String statementString = countryCode;
        String enterNum = null;

        if(codeMode == REGISTER_CODE_MODE){
            enterNum = phoneNumberInput.getText().toString().trim().replaceAll("\\s*", "");
            phoneGetCodeButton.setText(R.string.account_manager_default_get_chech_code);
        }else if(codeMode == FORGET_CODE_MODE){
            enterNum = forgetAccountInput.getText().toString().trim().replaceAll("\\s*", "");
            forgetGetCodeButton.setText(R.string.account_manager_default_get_chech_code);
        }
        Message message = new Message();

        if(enterNum.length()==0){
            if(codeMode==FORGET_CODE_MODE){
                message.what = 18;
                messageHandler.sendMessage(message);
            }else{
                message.what = 50;
                messageHandler.sendMessage(message);
            }
        }else{
            //开启倒计时
            if (codeMode == REGISTER_CODE_MODE) {
                phoneGetCodeButton.setText(R.string.account_manager_default_get_chech_code);
            } else {
                forgetGetCodeButton.setText(R.string.account_manager_default_get_chech_code);
            }
            if (AppUtils.isChinaLocale() && isPhoneMatchCountry(enterNum, statementString)) {
                String mode = "2";
                if (codeMode == REGISTER_CODE_MODE) {
                    mode = "1";
                }
                requestSmsCode(mode, statementString, enterNum, invokedFromPhone);
                startCountdown();
                v.setEnabled(false);
                return;
            }
            if (ArrayUtils.isEmailAddress(enterNum)) {
                String mode = "2";
                if (codeMode == REGISTER_CODE_MODE) {
                    mode = "1";
                }
                requestEmailCode(mode, enterNum, invokedFromPhone);
                startCountdown();
                v.setEnabled(false);
                return;
            }
            message.what = 9;
            messageHandler.sendMessage(message);
        }
    }
    /**
     * Sends type, address and locale, and passes the answer to onSendCodeResponse. A network error
     * is only logged, so the countdown keeps running and re-enables the button when it ends.
     */
    private void requestEmailCode(String mode, String inputEmail, final boolean invokedFromPhone) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", mode);
        params.put("email", inputEmail);
        params.put("locale", AppUtils.isChinaLocale() ? "zh_CN" : "en_US");
        ServerConfig.getInstance();
        VolleyRequest.request("email?method=send", params, new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject response) {
                onSendCodeResponse(response, invokedFromPhone);
            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Same as requestEmailCode, but sends the country and phone number instead of the address and
     * locale.
     */
    private void requestSmsCode(String mode, String countryCode, String inputPhone, final boolean invokedFromPhone) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", mode);
        params.put("country", countryCode);
        params.put("phoneNum", inputPhone);
        ServerConfig.getInstance();
        VolleyRequest.request("sms?method=send", params, new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject response) {
                onSendCodeResponse(response, invokedFromPhone);
            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Only two statuses change anything: 21 sends handler code 22 and 22 sends 37. Both re-enable
     * the pressed button and stop the countdown. Any other status, success included, leaves the
     * countdown running. invokedFromPhone picks which button is re-enabled.
     */
    private void onSendCodeResponse(JSONObject response, boolean invokedFromPhone) {
        int statusCode = response.optInt("statusCode");
        Message message = new Message();
        message.what = statusCode;
        View button;
        if (invokedFromPhone) {
            button = phoneGetCodeButton;
        } else {
            button = forgetGetCodeButton;
        }
        if (statusCode == 21) {
            message.what = 22;
            messageHandler.sendMessage(message);
            button.setEnabled(true);
            cancelCountdown();
        }
        if (statusCode == 22) {
            message.what = 37;
            messageHandler.sendMessage(message);
            button.setEnabled(true);
            cancelCountdown();
        }
    }

    /**
     * On the UI thread it sets the labels for the active mode, then starts a Timer at 60 seconds
     * that ticks every 1000 ms with no initial delay. Each tick goes back to the UI thread,
     * decrements the count, keeps both code buttons disabled and redraws through updateCountdown.
     * The first tick fires at once and shows 59; the count reaches 0 after 59 more ticks, about 59
     * seconds later.
     */
    private void startCountdown(){
        runOnUiThread(new Runnable() {
            public void run() {
                if (codeMode == REGISTER_CODE_MODE) {
                    phoneGetCodeButton.setText(R.string.account_manager_default_get_chech_code);
                    if (forgetGetCodeButton != null) {
                        forgetGetCodeButton.setEnabled(false);
                    }
                } else if (codeMode == FORGET_CODE_MODE) {
                    forgetGetCodeButton.setEnabled(false);
                    if (phoneGetCodeButton != null) {
                        phoneGetCodeButton.setText(R.string.account_manager_resend_check_code);
                    }
                    forgetGetCodeButton.setText(R.string.account_manager_resend_check_code);
                    if (phoneGetCodeButton != null) {
                        phoneGetCodeButton.setEnabled(false);
                    }
                }
                countdownTimer = new Timer();
                countdownSeconds = 60;
                countdownTimer.schedule(new TimerTask() {
                    public void run() {
                        runOnUiThread(new Runnable(){
                            public void run() {
                                countdownSeconds--;
                                if (phoneGetCodeButton != null) {
                                    phoneGetCodeButton.setEnabled(false);
                                }
                                forgetGetCodeButton.setEnabled(false);
                                if (forgetGetCodeButton != null) {
                                    forgetGetCodeButton.setEnabled(false);
                                }
                                if (phoneGetCodeButton != null) {
                                    phoneGetCodeButton.setEnabled(false);
                                }
                                updateCountdown();
                            }
                        });
                    }
                },0,1000);
            }
        });

    }

    /**
     * At zero the timer is cancelled and both code buttons are enabled with the resend label.
     * Before that, the active mode's button shows the remaining seconds followed by the seconds
     * string, for example 42 and that text, and the other mode's button shows the default get-code
     * label.
     */
    private void updateCountdown() {
        if (countdownSeconds == 0) {
            cancelCountdown();
            if (codeMode == REGISTER_CODE_MODE) {
                forgetGetCodeButton.setEnabled(true);
                forgetGetCodeButton.setText(getString(R.string.account_manager_resend_check_code));
                if (phoneGetCodeButton != null) {
                    phoneGetCodeButton.setEnabled(true);
                    phoneGetCodeButton.setText(getString(R.string.account_manager_resend_check_code));
                }
            } else if (codeMode == FORGET_CODE_MODE) {
                if (phoneGetCodeButton != null) {
                    phoneGetCodeButton.setEnabled(true);
                }
                if (phoneGetCodeButton != null) {
                    phoneGetCodeButton.setText(getString(R.string.account_manager_resend_check_code));
                }
                if (forgetGetCodeButton != null) {
                    forgetGetCodeButton.setEnabled(true);
                    forgetGetCodeButton.setText(R.string.account_manager_resend_check_code);
                }
            }

        } else {
            String message = countdownSeconds + getString(R.string.second);
            if (codeMode == REGISTER_CODE_MODE) {
                phoneGetCodeButton.setText(message);
                if (forgetGetCodeButton != null) {
                    forgetGetCodeButton.setText(R.string.account_manager_default_get_chech_code);
                }
            } else if (codeMode == FORGET_CODE_MODE) {
                forgetGetCodeButton.setText(message);
                if (phoneGetCodeButton != null) {
                    phoneGetCodeButton.setText(R.string.account_manager_default_get_chech_code);
                }
            }
        }
    }
}
