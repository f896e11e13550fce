/*
 * Manages the signed-in account on one screen: it shows the stored user's name, nickname, avatar
 * and third-party bindings, and lets email, phone and main accounts change their nickname,
 * password and avatar, and bind or unbind QQ, Sina Weibo, WeChat, Facebook and Twitter. A
 * ViewFlipper switches between a main page and the edit pages, and the title button and back key
 * return to the main page before the screen closes. Nickname and password results are turned into
 * numeric codes that RequestResultHandler shows, while binding results update the buttons directly
 * and are saved through O2obUserManager. An avatar change chains three activity results: capture
 * or pick, a crop into crop_img.png, then a background upload followed by an icon refresh. Binding
 * state comes from the user's stored JSON bind info, whose keys are the bind type strings "2" to
 * "6".
 */
package com.galberex.hp.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qq.QQClientNotExistException;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import com.android.volley.VolleyError;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.bean.RegexTextWatcher;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.PlatfromSupport;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.core.http.VolleyInterface;
import com.galberex.hp.core.http.VolleyRequest;
import com.galberex.hp.core.image.ImageLoader;
import com.galberex.hp.core.state.O2obLoginManager;
import com.galberex.hp.util.AppUtils;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtils;
import com.galberex.hp.util.chart.ImageUtil;
import com.galberex.hp.util.crypto.RsaEncoder;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManagementActivity extends NetworkBaseActivity implements View.OnClickListener, CheckBox.OnCheckedChangeListener {
	/**
	 * Login types written as the first character of third-party usernames, as in "1#..." for QQ;
	 * isBoundToPlatform compares that character with getValue(). Each value is one less than the
	 * bind type key used by the rest of the screen, so QQ 1 maps to bind type "2" and Twitter 5
	 * maps to "6".
	 */
	public enum PlatformSupport {
		QQ(1), SinaWeibo(2), WeChat(3), Facebook(4), Twitter(5);

		private int value = 0;

		private PlatformSupport(int value) { // 必须是private的，否则编译错误
			this.value = value;
		}

		private int getValue() {
			return this.value;
		}
	}

	private TextView passText;
	private View titleLeftButton;
	private View titleRightButton;
	private ViewFlipper functionFlipper;
	private TextView titleText;
	private SimpleDraweeView iconImage;
	private RelativeLayout iconLayout;
	private TextView showMailText;
	private TextView nicknameText;
	private View nicknameLayout;
	private EditText nicknameEdit;
	private TextView passwordText;
	private Button nicknameSubmitButton;
	/**
	 * Child indexes of functionFlipper. The flipper's children in the layout must stay in this
	 * order, because onClick, onKeyDown and showAccountManagementPage pick pages by these numbers.
	 */
	private final int PAGE_MAIN = 0;
	private final int PAGE_PASSWORD = 1;
	private final int PAGE_NICKNAME = 2;
	private final int PAGE_ICON = 3;
	private View changePasswordButton;
	private View exitButton;
	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;
	private View clearOldPasswordButton;
	private View clearNewPasswordButton;
	private View clearConfirmPasswordButton;
	private CheckBox showPasswordCheckBox;
	private View confirmPasswordButton;
	/**
	 * Avatar source dialog, built again on every click of the icon row; its window and the two
	 * buttons below are looked up from it each time.
	 */
	private Dialog iconDialog;
	private Window iconDialogWindow;
	private View cameraButton;
	private View galleryButton;
	/**
	 * When set, onActivityResult passes its result to this Tencent instance first and then clears
	 * the field, so it handles one result only, and no avatar request code is processed on that
	 * call.
	 */
	private Tencent authListener = null;
	private TextView qqBindText;
	private TextView sinaBindText;
	private TextView weixinBindText;
	private TextView facebookBindText;
	private TextView twitterBindText;
	/**
	 * Parsed copy of the user's bind info, keyed by bind type string, with the bound id as value
	 * and an empty string meaning unbound. showBindStatus fills it and saveBindInfo writes into
	 * it, so saveBindInfo needs showBindStatus to have run first.
	 */
	private JSONObject bindInfo = null;
	/**
	 * Kept outside the 701 to 709 result codes so RequestResultHandler can tell an icon refresh
	 * apart from a request outcome.
	 */
	private final int MSG_REFRESH_ICON = 1000;
	/**
	 * Receives WeChat login results sent as a broadcast. Only a map whose WxLoginStatus is
	 * "success" leads to a bind call, which uses the openid as the bind id and type "4"; a missing
	 * map is ignored.
	 */
	private BroadcastReceiver weixinAuthReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galberex.action.weixin_auth_login".equals(action)) {
				Bundle b = intent.getExtras();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> resMap = (HashMap<String, Object>) b.getSerializable("data");
				if (resMap != null) {
					if ("success".equals(resMap.get("WxLoginStatus"))) {
						String openID = (String) resMap.get("openid");
						bindAccount(openID, "4");
					}
				}
			}
		}
	};

	/**
	 * Registers the WeChat receiver once initialization has finished; onDestroy unregisters it.
	 */
	@Override
	public void onInitFinished() {
		IntentFilter weixinFilter = new IntentFilter();
		weixinFilter.addAction("com.galberex.action.weixin_auth_login");
		registerReceiver(weixinAuthReceiver, weixinFilter);
	}

	/**
	 * Turns request outcome codes into toasts. Codes 701 and 705 also lead back to the main page,
	 * and any code not listed, including 0, shows the default failure text.
	 */
	class RequestResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String showString = "";
			switch (msg.what) {
			case 701:
				showString = getString(R.string.message_dialog_content_pastwordchangesucess);
				// Goes through the title back button's click path, which returns to the main page
				// because the password page is showing.
				onClick(findViewById(R.id.common_title_button_left));
				break;
			case 702:
				showString = getString(R.string.message_dialog_content_pastwordchangefault);
				break;
			case 704:
				showString = getString(R.string.message_popwindow_oldpasswordiserror);
				break;
			case 705:
				showString = getString(R.string.message_dialog_content_usernamechangesucess);
				// Copies the nickname from the edit field into the main page label and hint, then
				// returns to the main page.
				showOfflineDialog();
				break;
			case 706:
				showString = getString(R.string.message_dialog_content_usernamechangefault);
				break;
			case 707:
				showString = getString(R.string.message_dialog_content_userbindfault);
				break;
			case 708:
				showString = getString(R.string.message_dialog_content_userbingisexisterror);
				break;
			case 709:
				showString = getString(R.string.message_dialog_content_userunbindfault);
				break;
			case MSG_REFRESH_ICON:
				// refreshing the icon shows no message
				loadUserIcon();
				return;
			// Reached when changePassword gets a status code other than 0, 1 or 23, because the
			// Message's what field then stays 0.
			default:
				showString = getString(R.string.message_dialog_content_passwordchangefault);
				break;
			}
			ToastUtils.showToastMessage(showString);
		}
	}

	/**
	 * Outcomes of third-party authorization, sent by the platform listener in authorizePlatform
	 * and shown by AuthResultHandler.
	 */
	private final int MSG_AUTH_CANCEL = 1;
	private final int MSG_AUTH_SUCCESS = 2;
	private final int MSG_AUTH_FAILURE = 3;

	private final AuthResultHandler authResultHandler = new AuthResultHandler();

	/**
	 * Shows authorization outcomes as toasts. A success message must carry bindId and bindType in
	 * its data Bundle, and starts the bind request.
	 */
	private final class AuthResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_AUTH_CANCEL:
				Toast.makeText(activity, R.string.auth_cancel, Toast.LENGTH_SHORT).show();
				break;
			case MSG_AUTH_SUCCESS:
				Bundle data = msg.getData();
				bindAccount(data.getString("bindId"), data.getString("bindType"));
				break;
			case MSG_AUTH_FAILURE:
				Toast.makeText(activity, R.string.auth_failure, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * Pressing Done on the keyboard submits the nickname by clicking the submit button; returning
	 * false also lets the default editor action run.
	 */
	private TextView.OnEditorActionListener nicknameEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				nicknameSubmitButton.performClick();
			}
			return false;
		}
	};

	/**
	 * Done in the confirm field submits the password form through the same click path as the
	 * button.
	 */
	private TextView.OnEditorActionListener passwordEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				confirmPasswordButton.performClick();
			}
			return false;
		}
	};
	/**
	 * Created while the activity is constructed on the main thread, so messages sent from
	 * uploadIcon's background thread are handled on the main thread.
	 */
	private Handler handler = new RequestResultHandler();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.logError("AccountManagementActivity", "onDestroy");
		// Unregistering throws if the receiver was never registered, so a failure here is only
		// logged.
		try {
			activity.unregisterReceiver(weixinAuthReceiver);
		} catch (Exception e) {
			Logger.logThrowable("AccountManagementActivity", e);
		}
	}

	/**
	 * Central click dispatcher, also reached from the result handler and the editor actions. Page
	 * rows slide their page in from the right, and the bind rows pass bind type strings "1" to "6"
	 * to toggleBinding.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.common_title_button_left:
			// On the main page the button closes the activity; on any edit page it returns to the
			// main page instead.
			if (functionFlipper.getDisplayedChild() == PAGE_MAIN) {
				closeActivity();
			} else {
				showAccountManagementPage();
			}
			break;
		case R.id.mBtn_layout_nickname:
			titleText.setText(R.string.function_changenickname);
			functionFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			functionFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
			functionFlipper.setDisplayedChild(PAGE_NICKNAME);
			break;
		case R.id.mBtn_layout_changepsd:
			titleText.setText(R.string.function_changepsd);
			functionFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			functionFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
			functionFlipper.setDisplayedChild(PAGE_PASSWORD);
			// The clear buttons of the password fields follow the field contents only once the
			// watchers are attached here.
			addPasswordWatchers();
			break;
		case R.id.mBtn_layout_exit:
			logout();
			break;
		case R.id.btn_change_user_nikename:
			changeNickname();
			break;
		case R.id.btn_change_userpwd:
			changePassword();
			break;
		case R.id.mBtn_psd_old_cancel:
			oldPasswordEdit.setText("");
			break;
		case R.id.mBtn_psd_new_cancel:
			newPasswordEdit.setText("");
			break;
		case R.id.mBtn_psd_confirm_cancel:
			confirmPasswordEdit.setText("");
			break;
		case R.id.mBtn_layout_icon:
			// The camera button writes its photo straight to crop_img.png through EXTRA_OUTPUT
			// with request code 2, and the gallery button picks an image with request code 3;
			// onActivityResult sends both on to the cropper.
			iconDialog = new Dialog(this, R.style.Dialog);
			iconDialog.setContentView(R.layout.equipmentmanagement_changeicon_dailog);
			iconDialog.setCanceledOnTouchOutside(true);
			iconDialogWindow = iconDialog.getWindow();
			cameraButton = iconDialogWindow.findViewById(R.id.mBtn_Txt_CameraPic);
			galleryButton = iconDialogWindow.findViewById(R.id.mBtn_Txt_GalleryPic);
			cameraButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iconDialog.dismiss();
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileUploadUtil.getCropDir(),
							"crop_img.png")));
					startActivityForResult(intent, 2);
				}
			});
			galleryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iconDialog.dismiss();
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_PICK);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intent, 3);
				}
			});
			iconDialogWindow.setWindowAnimations(R.style.dialogWindowAnim);
			WindowManager.LayoutParams iconDialogWindowAttributes = iconDialogWindow.getAttributes();
			iconDialogWindow.setGravity(Gravity.CENTER);
			Display iconDialogDisplay = getWindowManager().getDefaultDisplay();
			// Sizes the dialog to 80 percent of the screen width and 25 percent of its height; on
			// a 1080 by 1920 display that gives 864 by 480 pixels.
			iconDialogWindowAttributes.width = (int) (iconDialogDisplay.getWidth() * 0.8);
			iconDialogWindowAttributes.height = (int) (iconDialogDisplay.getHeight() * 0.25);
			iconDialogWindowAttributes.alpha = 0.9f;
			iconDialogWindow.setAttributes(iconDialogWindowAttributes);
			iconDialog.show();
			break;
		case R.id.txt_phone_bind:
			toggleBinding("1");
			break;
		case R.id.txt_qq_bind:
			toggleBinding("2");
			break;
		case R.id.txt_sina_bind:
			toggleBinding("3");
			break;
		case R.id.txt_weixin_bind:
			toggleBinding("4");
			break;
		case R.id.txt_facebook_bind:
			toggleBinding("5");
			break;
		case R.id.txt_twitter_bind:
			toggleBinding("6");
			break;
		}
	}

	/**
	 * Asks for confirmation first; only a positive answer in the dialog callback logs the account
	 * out through AccountManager.
	 */
	private void logout() {
		Map<String, String> messagedialog = new HashMap<>();
		messagedialog.put("title", getResources().getString(R.string.message_dialog_system_alert));
		messagedialog.put("content", getResources().getString(R.string.message_dialog_exit_app));
		DialogHelper.showConfirmDialog(activity, messagedialog, true, new TimeoutCallback() {
			@Override
			public void onStatus(boolean status) {
				if (status) {
					Logger.logDebug("AccountManagementActivity", "Log out current account");
					AccountManager.getInstance().logout(activity);
				}
			}
		});
	}

	private void closeActivity() {
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		finish();
	}

	/**
	 * Returns the flipper to the main page with the reverse animation, restores the title and
	 * hides the keyboard so it does not stay over the main page.
	 */
	private void showAccountManagementPage() {
		titleText.setText(R.string.function_accountmanagement);
		functionFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.back_account));
		functionFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.to_left_out));
		AppUtils.hideKeyboard(this);
		functionFlipper.setDisplayedChild(PAGE_MAIN);
	}

	/**
	 * Drives the avatar flow by request code: 2 is the camera, 3 is the gallery and 0 is the crop
	 * result, which starts the upload. Results other than RESULT_OK are ignored, so a cancelled
	 * capture, pick or crop ends the flow.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		if (resultCode == RESULT_OK) {
			Uri originalUri = null;
			if (authListener != null) {
				authListener.onActivityResult(requestCode, resultCode, resultIntent);
				authListener = null;
			} else if (requestCode == 0) {
				uploadIcon();
			} else {
				if (requestCode == 2) {
					// When the camera returns an Intent, its data Uri is used. Without one, the
					// photo is in crop_img.png, so it is decoded with 512 by 512 bounds and saved
					// back to its own path before cropping.
					if (resultIntent != null) {
						originalUri = resultIntent.getData();
					} else {
						originalUri = Uri.fromFile(new File(FileUploadUtil.getCropDir(), "crop_img.png"));
						Bitmap bitmap = ImageUtil.decodeBitmapFromUri(originalUri, 512, 512);
						String originalPath = ImageUtil.getPathFromUri(O2obApplication.getInstance(), originalUri);
						// Save capture bitmap to local file
						ImageUtil.saveBitmap(bitmap, originalPath, null);
					}
				} else if (requestCode == 3) {
					// The gallery result carries the Uri of the chosen image.
					originalUri = resultIntent.getData();
				}
				// Camera and gallery both feed the cropper, which writes its output to
				// crop_img.png; the crop result comes back with request code 0.
				File cropImageFile = new File(FileUploadUtil.getCropDir(), "crop_img.png");
				Intent cropIntent = createCropIntent(originalUri, Uri.fromFile(cropImageFile));
				startActivityForResult(cropIntent, 0);
			}
		}
	}

	/**
	 * Runs on a background thread: it shrinks the cropped image, writes it as the cached avatar
	 * file, uploads it, and then asks the handler to reload the icon on the main thread.
	 */
	private void uploadIcon() {
		new Thread(new Runnable() {
			public void run() {
				String cacheDir = FileUploadUtil.getPictureCacheDir();
				String pictureFile = cacheDir + "/" + AppConfig.getInstance().getAvatarFileName();
				// Evicts the old avatar from Fresco's cache first, because the file path stays the
				// same and the cached image would otherwise keep showing.
				Fresco.getImagePipeline().evictFromCache(Uri.parse("file://" + pictureFile));
				File cropFile = new File(FileUploadUtil.getCropDir(), "crop_img.png");
				// Decodes the crop with 200 by 200 bounds and stores it as JPEG at quality 50
				// under the avatar file name, overwriting the previous avatar.
				Bitmap finalImageBitmap = ImageUtil.decodeBitmapFromFile(cropFile.getAbsolutePath(), 200, 200);
				try {
					FileOutputStream finalImageFile = new FileOutputStream(pictureFile);
					finalImageBitmap.compress(Bitmap.CompressFormat.JPEG, 50, finalImageFile); // 写入文件
					finalImageFile.flush();
					finalImageFile.close();
				} catch (Exception e) {
					Logger.logThrowable("AccountManagementActivity", e);
				}
				// The upload URL is the base server URL plus a query naming the avatar file,
				// followed by the login manager's auth query string.
				String serverUrl = ServerConfig.getInstance().getBaseUrl();
				String serverUri = serverUrl + "image?method=uploadUserIcon&imageFileName="
						+ AppConfig.getInstance().getAvatarFileName()
						+ O2obLoginManager.getInstance().buildAuthQuery();
				FileUploadUtil.uploadFileWithDialog(activity, serverUri, new File(pictureFile), false, null,
						new TimeoutCallback() {
							@Override
							public void onMessage(String msg) {
								Logger.logError("AccountManagementActivity", msg);
							}
						});
				// Sent once the upload call returns, whatever its outcome, so the icon reloads
				// from the file written above.
				handler.sendEmptyMessage(MSG_REFRESH_ICON);
			}
		}).start();
	}

	/**
	 * Builds a request for the system crop action: square aspect and 400 by 400 JPEG output
	 * written to outputUri. return-data is false, so the image comes back in the file rather than
	 * in the result Intent.
	 */
	public Intent createCropIntent(Uri inputUri, Uri outputUri) {
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(inputUri, "image/*");
		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		int avatarSize = 400;
		cropIntent.putExtra("outputX", avatarSize);
		cropIntent.putExtra("outputY", avatarSize);
		cropIntent.putExtra("scale", true);
		cropIntent.putExtra("scaleUpIfNeeded", true);
		cropIntent.putExtra("output", outputUri);
		cropIntent.putExtra("noFaceDetection", true); // no face detection
		cropIntent.putExtra("return-data", false);
		cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		return cropIntent;
	}

	/**
	 * Attaches one watcher to each password field that shows the field's clear button only while
	 * the field holds text. onClick calls this each time the password page opens.
	 */
	private void addPasswordWatchers() {
		oldPasswordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					clearOldPasswordButton.setVisibility(View.VISIBLE);
				} else {
					clearOldPasswordButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		newPasswordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					clearNewPasswordButton.setVisibility(View.VISIBLE);
				} else {
					clearNewPasswordButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		confirmPasswordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					clearConfirmPasswordButton.setVisibility(View.VISIBLE);
				} else {
					clearConfirmPasswordButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Empties all three password fields, after which the watchers hide the clear buttons.
	 */
	private void clearPasswordFields() {
		oldPasswordEdit.setText("");
		newPasswordEdit.setText("");
		confirmPasswordEdit.setText("");
	}

	/**
	 * Checks the fields locally, then posts the username, old password and new password, each
	 * RSA-encrypted and URL-encoded, to changePassword. The checks run in order and the first
	 * failure shows a toast and stops: empty old, empty new, new equal to old, empty confirm,
	 * confirm differing from new. For example, old "abc" with new "abc" stops at the third check.
	 */
	private void changePassword() {
		String oldPassword = oldPasswordEdit.getText().toString();
		String newPassword = newPasswordEdit.getText().toString();
		String confirmPassword = confirmPasswordEdit.getText().toString();
		if (oldPassword.equals("")) {
			ToastUtils.showToast(getString(R.string.message_popwindow_oldpasswordnotnull));
		} else if (newPassword.equals("")) {
			ToastUtils.showToast(getString(R.string.message_popwindow_newpasswordcannotnull));
		} else if ((!oldPassword.equals("")) && oldPassword.equals(newPassword)) {
			ToastUtils.showToast(getString(R.string.message_popwindow_newoldpasswordcannotsame));
		} else if (confirmPassword.equals("")) {
			ToastUtils.showToast(getString(R.string.message_popwindow_newpasswordnull));
		} else if (!newPassword.equals(confirmPassword)) {
			ToastUtils.showToast(getString(R.string.message_popwindow_newpassworddisaffinity));
		} else if ((!oldPassword.trim().equals("") && newPassword.equals(""))) {
			ToastUtils.showToast(getString(R.string.message_popwindow_newpasswordcannotnull));
		} else {
			Map<String, String> params = new HashMap<>();
			params.put("username", RsaEncoder.encryptAndUrlEncode(O2obUserManager.getInstance().getUser().getUsername()));
			params.put("oldPassword", RsaEncoder.encryptAndUrlEncode(oldPassword));
			params.put("newPassword", RsaEncoder.encryptAndUrlEncode(newPassword));
			String url = "user?method=changePassword";
			VolleyInterface volleyInterface = new VolleyInterface(activity, getResources().getString(R.string.changing_password)) {
				@Override
				public void onSuccess(JSONObject response) {
					Logger.logError("AccountManagementActivity", response.toString());
					// Maps the server status to a handler code: 0 becomes 701, 1 becomes 702, and
					// 23, a wrong old password, becomes 704. Any other status leaves what at 0,
					// which shows the default failure.
					int statusCode = response.optInt("statusCode");
					Message msg = new Message();
					if (statusCode == 1) {
						msg.what = 702;
					} else if (statusCode == 0) {
						msg.what = 701;
						// Reads the new password before clearPasswordFields empties the field;
						// swapping these two lines would store an empty password.
						O2obUserManager.getInstance().updatePassword(newPasswordEdit.getText().toString());
						clearPasswordFields();
					} else if (statusCode == 23) {
						msg.what = 704;
					}
					handler.sendMessage(msg);
				}

				@Override
				public void onError(VolleyError error) {
					error.printStackTrace();
					Message msg = new Message();
					msg.what = 702;
					handler.sendMessage(msg);
				}
			};
			VolleyRequest.request(url, params, volleyInterface);
		}
	}

	/**
	 * Rejects a nickname that is empty or only whitespace and clears the field. Otherwise it sends
	 * the plain username and the nickname to updateNickname. Status 0 saves the nickname on the
	 * stored user and sends code 705; any other status or a network error sends 706.
	 */
	private void changeNickname() {
		final String nicknameStr = nicknameEdit.getText().toString();
		if (nicknameStr.trim().equals("")) {
			nicknameEdit.setText("");
			ToastUtils.showToast(getString(R.string.message_Popwindow_usernamecannotnull));
		} else {
			Map<String, String> params = new HashMap<>();
			params.put("username", O2obUserManager.getInstance().getUser().getUsername());
			params.put("nickname", nicknameStr);
			String url = "user?method=updateNickname";
			VolleyInterface volleyInterface = new VolleyInterface(activity, getResources().getString(R.string.message_Popwindow_usernamechangeing)) {
				@Override
				public void onSuccess(JSONObject response) {
					Logger.logError("AccountManagementActivity", response.toString());
					int statusCode = response.optInt("statusCode");
					Message msg = new Message();
					if (statusCode == 0) {
						msg.what = 705;
						O2obUser saveUser = O2obUserManager.getInstance().getUser();
						// nicknameStr is the text captured when the request was sent, so later
						// edits to the field do not change what is saved.
						saveUser.setNickname(nicknameStr);
						O2obUserManager.getInstance().saveUser(saveUser);
					} else {
						msg.what = 706;
					}
					handler.sendMessage(msg);
				}

				@Override
				public void onError(VolleyError error) {
					error.printStackTrace();
					Message msg = new Message();
					msg.what = 706;
					handler.sendMessage(msg);
				}
			};
			VolleyRequest.request(url, params, volleyInterface);
		}
	}

	/**
	 * Back on an edit page returns to the main page and consumes the key; on the main page, and
	 * for every other key, the default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (functionFlipper.getDisplayedChild() == PAGE_MAIN) {
				ret = super.onKeyDown(keyCode, event);
			} else {
				showAccountManagementPage();
				ret = true;
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Runs for code 705. It moves the nickname from the edit field into the main page label and
	 * hint, clears the field and returns to the main page, so it must read the field before
	 * clearing it.
	 */
	public void showOfflineDialog() {
		final String nicknameStr = nicknameEdit.getText().toString();
		nicknameEdit.setText("");
		nicknameText.setText(nicknameStr);
		nicknameEdit.setHint(nicknameStr);
		O2obUser saveUser = O2obUserManager.getInstance().getUser();
		saveUser.setNickname(nicknameStr);
		onClick(findViewById(R.id.common_title_button_left));
	}

	@Override
	public void initViews() {
		super.initViews();
		// Registers this activity with AppConfig under its class name, after the base views are
		// set up.
		AppConfig.getInstance().registerActivity(activity, "AccountManagementActivity");
	}

	@Override
	public void initData() {
		// Inflates the layout and binds every view field; the listener and load methods use these
		// fields, so this must run before them.
		setContentView(R.layout.accountmanagement);
		passText = (TextView) findViewById(R.id.mTxt_pass);
		functionFlipper = (ViewFlipper) findViewById(R.id.mFlipper_function_accountmanagement);
		titleText = (TextView) findViewById(R.id.common_title_name);
		iconImage = (SimpleDraweeView) findViewById(R.id.img_account_icon);
		iconLayout = (RelativeLayout) findViewById(R.id.mBtn_layout_icon);
		showMailText = (TextView) findViewById(R.id.mTxt_showmail);
		nicknameText = (TextView) findViewById(R.id.mTxt_nickname);
		nicknameLayout = findViewById(R.id.mBtn_layout_nickname);
		nicknameEdit = (EditText) findViewById(R.id.mEdit_accnikname_new_name);
		passwordText = (TextView) findViewById(R.id.mTxt_password);
		nicknameSubmitButton = (Button) findViewById(R.id.btn_change_user_nikename);
		titleLeftButton = findViewById(R.id.common_title_button_left);
		titleRightButton = findViewById(R.id.common_title_button_right);
		changePasswordButton = findViewById(R.id.mBtn_layout_changepsd);
		exitButton = findViewById(R.id.mBtn_layout_exit);
		oldPasswordEdit = (EditText) findViewById(R.id.mEdit_old_psd);
		newPasswordEdit = (EditText) findViewById(R.id.mEdit_new_psd);
		confirmPasswordEdit = (EditText) findViewById(R.id.mEdit_confirm_psd);
		clearOldPasswordButton = findViewById(R.id.mBtn_psd_old_cancel);
		clearNewPasswordButton = findViewById(R.id.mBtn_psd_new_cancel);
		clearConfirmPasswordButton = findViewById(R.id.mBtn_psd_confirm_cancel);
		showPasswordCheckBox = (CheckBox) findViewById(R.id.changepwd_show_password);
		confirmPasswordButton = findViewById(R.id.btn_change_userpwd);
		qqBindText = (TextView) findViewById(R.id.txt_qq_bind);
		sinaBindText = (TextView) findViewById(R.id.txt_sina_bind);
		weixinBindText = (TextView) findViewById(R.id.txt_weixin_bind);
		facebookBindText = (TextView) findViewById(R.id.txt_facebook_bind);
		twitterBindText = (TextView) findViewById(R.id.txt_twitter_bind);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleText.setText(getResources().getText(R.string.function_accountmanagement));
		AppUtils.setDrawablePaddingFromRes(showPasswordCheckBox, R.drawable.show_password_checkbox_selector, 8, 19);
	}

	@Override
	public void initListeners() {
		// Only email, phone and main accounts get the edit and binding listeners. For other user
		// types those rows stay inactive, with their labels and bind buttons greyed out, while the
		// exit row is wired for every type.
		titleLeftButton.setOnClickListener(this);
		titleRightButton.setOnClickListener(this);
		showPasswordCheckBox.setOnCheckedChangeListener(this);
		if (userType.equals(PlatfromSupport.EMAIL.toString()) || userType.equals(PlatfromSupport.PHONE.toString())
				|| userType.equals(PlatfromSupport.MAIN_ACCOUNT.toString())) {
			nicknameLayout.setOnClickListener(this);
			iconLayout.setOnClickListener(this);
			changePasswordButton.setOnClickListener(this);
			oldPasswordEdit.setOnClickListener(this);
			newPasswordEdit.setOnClickListener(this);
			confirmPasswordEdit.setOnClickListener(this);
			clearOldPasswordButton.setOnClickListener(this);
			clearNewPasswordButton.setOnClickListener(this);
			clearConfirmPasswordButton.setOnClickListener(this);
			confirmPasswordButton.setOnClickListener(this);
			nicknameSubmitButton.setOnClickListener(this);
			nicknameEdit.setOnEditorActionListener(nicknameEditorActionListener);
			nicknameEdit.addTextChangedListener(new RegexTextWatcher(nicknameEdit));
			confirmPasswordEdit.setOnEditorActionListener(passwordEditorActionListener);
			qqBindText.setOnClickListener(this);
			sinaBindText.setOnClickListener(this);
			weixinBindText.setOnClickListener(this);
			facebookBindText.setOnClickListener(this);
			twitterBindText.setOnClickListener(this);
		} else {
			((TextView) findViewById(R.id.mTxt_item_icon)).setTextColor(getResources().getColor(R.color.text_color));
			((TextView) findViewById(R.id.account_mTxt_item_nickname)).setTextColor(getResources().getColor(
					R.color.text_color));
			((TextView) findViewById(R.id.mTxt_item_password)).setTextColor(getResources().getColor(R.color.text_color));
			((TextView) findViewById(R.id.txt_item_qq_bind)).setTextColor(getResources().getColor(R.color.text_color));
			((TextView) findViewById(R.id.txt_item_sina_bind)).setTextColor(getResources().getColor(R.color.text_color));
			((TextView) findViewById(R.id.txt_item_weixin_bind))
					.setTextColor(getResources().getColor(R.color.text_color));
			((TextView) findViewById(R.id.txt_item_facebook_bind)).setTextColor(getResources().getColor(
					R.color.text_color));
			((TextView) findViewById(R.id.txt_item_twitter_bind))
					.setTextColor(getResources().getColor(R.color.text_color));
			qqBindText.setBackgroundResource(R.drawable.bg_grey);
			sinaBindText.setBackgroundResource(R.drawable.bg_grey);
			weixinBindText.setBackgroundResource(R.drawable.bg_grey);
			facebookBindText.setBackgroundResource(R.drawable.bg_grey);
			twitterBindText.setBackgroundResource(R.drawable.bg_grey);
		}
		exitButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Makes the Facebook and Twitter rows visible each time the screen resumes.
		findViewById(R.id.relativeLayout_facebook).setVisibility(View.VISIBLE);
		findViewById(R.id.relativeLayout_twitter).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void loadExtras() {
		// Fills the main page from the stored user. Email, phone and main accounts show their
		// username in new_text_color, while third-party accounts show a platform label in the
		// plain text colour; the avatar and bind buttons are loaded afterwards.
		O2obUser user = O2obUserManager.getInstance().getUser();
		passText.setText(user.getUserPass());
		nicknameText.setText(user.getNickname());
		nicknameEdit.setHint(user.getNickname());
		String type = user.getUsertype();
		if (type.equals(PlatfromSupport.EMAIL.toString()) || type.equals(PlatfromSupport.PHONE.toString())
				|| type.equals(PlatfromSupport.MAIN_ACCOUNT.toString())) {
			showMailText.setText(user.getUsername());
			passwordText.setTextColor(getResources().getColor(R.color.new_text_color));
			nicknameText.setTextColor(getResources().getColor(R.color.new_text_color));
		} else if (type.equals(PlatfromSupport.QQ.toString())) {
			showMailText.setText(getResources().getString(R.string.account_manager_type_qq));
			passwordText.setTextColor(getResources().getColor(R.color.text_color));
			nicknameText.setTextColor(getResources().getColor(R.color.text_color));
		} else if (type.equals(PlatfromSupport.SinaWeibo.toString())) {
			showMailText.setText(getResources().getString(R.string.account_manager_type_sina));
			passwordText.setTextColor(getResources().getColor(R.color.text_color));
			nicknameText.setTextColor(getResources().getColor(R.color.text_color));
		} else if (type.equals(PlatfromSupport.WeChat.toString())) {
			showMailText.setText(getResources().getString(R.string.account_manager_type_weixin));
			passwordText.setTextColor(getResources().getColor(R.color.text_color));
			nicknameText.setTextColor(getResources().getColor(R.color.text_color));
		} else if (type.equals(PlatfromSupport.Twitter.toString())) {
			showMailText.setText(getResources().getString(R.string.account_manager_type_twitter));
			passwordText.setTextColor(getResources().getColor(R.color.text_color));
			nicknameText.setTextColor(getResources().getColor(R.color.text_color));
		} else if (type.equals(PlatfromSupport.Facebook.toString())) {
			showMailText.setText(getResources().getString(R.string.account_manager_type_facebook));
			passwordText.setTextColor(getResources().getColor(R.color.text_color));
			nicknameText.setTextColor(getResources().getColor(R.color.text_color));
		}
		loadUserIcon();
		showBindStatus();
	}

	private void loadUserIcon() {
		// Loads the avatar from the picture cache file named by AppConfig, the same file
		// uploadIcon writes.
		String imageUri = FileUploadUtil.getPictureCacheUri() + "/" + AppConfig.getInstance().getAvatarFileName();
		ImageLoader.loadUri(iconImage, imageUri);
	}

	/**
	 * Takes a View so it can serve as a click handler, and runs the same nickname change as the
	 * submit button.
	 */
	public void changUserNickname(View v) {
		changeNickname();
	}

	// 根据绑定状态显示按钮文案
	private void showBindStatus() {
		// Parses the stored bind info and sets each platform's button. A key is unbound when its
		// id is empty, unless the username shows the account was created on that platform. Keys
		// without a button, such as "1", are skipped. Invalid JSON is only logged, and the buttons
		// keep their layout state.
		String username = null;
		O2obUser user = O2obUserManager.getInstance().getUser();
		username = user.getUsername();// 当前用户名

		try {
			bindInfo = new JSONObject(user.getUserBindInfo());
			Iterator<String> keys = bindInfo.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				boolean unBound = bindInfo.optString(key).equals("");
				TextView view = null;
				if ("2".equals(key)) {
					view = qqBindText;
				} else if ("3".equals(key)) {
					view = sinaBindText;
				} else if ("4".equals(key)) {
					view = weixinBindText;
				} else if ("5".equals(key)) {
					view = facebookBindText;
				} else if ("6".equals(key)) {
					view = twitterBindText;
				}
				// For example, username "3#abc" was created through WeChat, so key "4" counts as
				// bound even if its stored id is empty.
				if (isBoundToPlatform(key, username)) {
					unBound = false;
				}
				if (view != null) {
					setBindButtonState(view, unBound);
				}
			}
			Logger.logError("AccountManagementActivity", bindInfo.toString());
		} catch (JSONException e) {
			Logger.logThrowable("AccountManagementActivity", e);
		}

	}

	// 判断用户类型是否是该平台创建的
	private boolean isBoundToPlatform(String platform, String username) {
		// A username made only of digits counts as bound to type "1", and an empty username also
		// matches the digit pattern. Otherwise a "#" as the second character marks a third-party
		// username, and its first character, a PlatformSupport value, selects the bind type one
		// higher: "2#x" is Sina Weibo and matches only "3". Any other username returns false.
		if (platform == null || username == null) {
			return false;
		}
		Pattern p = Pattern.compile("[0-9]*");
		Matcher m = p.matcher(username);
		if (m.matches()) {
			return "1".equals(platform);
		}
		boolean cond = "#".equals(username.substring(1, 2));
		if (cond) {
			String prefix = username.substring(0, 1);// 首字母是登陆类型value;
			if (prefix.equals(String.valueOf(PlatformSupport.QQ.getValue()))) {
				return "2".equals(platform);
			}
			if (prefix.equals(String.valueOf(PlatformSupport.SinaWeibo.getValue()))) {
				return "3".equals(platform);
			}
			if (prefix.equals(String.valueOf(PlatformSupport.WeChat.getValue()))) {
				return "4".equals(platform);
			}
			if (prefix.equals(String.valueOf(PlatformSupport.Facebook.getValue()))) {
				return "5".equals(platform);
			}
			if (prefix.equals(String.valueOf(PlatformSupport.Twitter.getValue()))) {
				return "6".equals(platform);
			}
		}
		return false;
	}

	// 绑定第三方账号
	private void bindAccount(final String bindId, final String bindType) {
		// Asks the server to link bindId to the current username under bindType. Status 0 switches
		// the matching button to its unbind state and stores the id. Status 24 shows a specific
		// failure message and removes the stored QQ authorization. Other statuses, exceptions and
		// network errors show the generic bind failure.
		String path = "user?method=bindUser";

		Map<String, String> params = new HashMap<>();
		params.put("username", this.username);
		params.put("bindId", bindId);
		params.put("bindType", bindType);

		VolleyInterface vif = new VolleyInterface(AccountManagementActivity.this.activity, getResources().getString(
				R.string.message_bind_user)) {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					Logger.logError("AccountManagementActivity", response.toString());
					String statusCode = response.optString("statusCode");
					if ("0".equals(statusCode)) {// 绑定成功
						if (bindType.equals("2")) {
							setBindButtonState(qqBindText, false);
						} else if (bindType.equals("3")) {
							setBindButtonState(sinaBindText, false);
						} else if (bindType.equals("4")) {
							setBindButtonState(weixinBindText, false);
						} else if (bindType.equals("5")) {
							setBindButtonState(facebookBindText, false);
						} else if (bindType.equals("6")) {
							setBindButtonState(twitterBindText, false);
						}
						// Runs after the button update; it writes into bindInfo, which
						// showBindStatus must already have loaded.
						saveBindInfo(bindType, bindId);
					} else if ("24".equals(response.optString("statusCode"))) {
						Toast.makeText(AccountManagementActivity.this.context, R.string.account_bind_user_failure_2,
								Toast.LENGTH_SHORT).show();
						Platform platform = ShareSDK.getPlatform(AccountManagementActivity.this.activity, QQ.NAME);
						platform.removeAccount();
					} else {
						Toast.makeText(AccountManagementActivity.this.context, R.string.account_bind_user_failure,
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Logger.logThrowable("AccountManagementActivity", e);
					Toast.makeText(AccountManagementActivity.this.context, R.string.account_bind_user_failure,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(VolleyError error) {
				error.printStackTrace();
				Toast.makeText(AccountManagementActivity.this.context, R.string.account_bind_user_failure,
						Toast.LENGTH_SHORT).show();
			}
		};
		VolleyRequest.request(path, params, vif);
	}

	// 本地存储绑定信息
	private void saveBindInfo(String type, String bindId) {
		// Writes the id into bindInfo and saves the whole map on the stored user. An empty id
		// records an unbind and also removes that platform's ShareSDK authorization, so the next
		// bind starts a fresh login. For example, ("3", "") stores "3":"" and clears Sina Weibo.
		try {
			bindInfo.put(type, bindId);
			O2obUser user = O2obUserManager.getInstance().getUser();
			user.setUserBindInfo(bindInfo.toString());
			O2obUserManager.getInstance().saveUser(user);// 本地存储user
			if (type.equals("2") && "".equals(bindId)) {
				Platform platform = ShareSDK.getPlatform(this, QQ.NAME);
				platform.removeAccount();
			} else if (type.equals("3") && "".equals(bindId)) {
				Platform platform = ShareSDK.getPlatform(this, SinaWeibo.NAME);
				platform.removeAccount();
			} else if (type.equals("4") && "".equals(bindId)) {
				Platform platform = ShareSDK.getPlatform(this, Wechat.NAME);
				platform.removeAccount();
			} else if (type.equals("5") && "".equals(bindId)) {
				Platform platform = ShareSDK.getPlatform(this, Facebook.NAME);
				platform.removeAccount();
			} else if (type.equals("6") && "".equals(bindId)) {
				Platform platform = ShareSDK.getPlatform(this, Twitter.NAME);
				platform.removeAccount();
			}
		} catch (JSONException e) {
			Logger.logThrowable("AccountManagementActivity", e);
		}
	}

	private void setBindButtonState(TextView view, boolean isBind) {
		// true shows the bind label on green, the action offered for an unbound platform; false
		// shows the unbind label on grey. Callers pass true after an unbind and false after a
		// bind.
		int textId;
		int bgId;
		if (isBind) {// 绑定文案设置
			textId = R.string.bind_user;
			bgId = R.drawable.bg_green;
		} else {
			textId = R.string.unbind_user;
			bgId = R.drawable.bg_grey;
		}
		view.setText(textId);
		view.setBackgroundResource(bgId);
	}

	private void toggleBinding(String type) {
		// 判断当前帐号是否可以绑定
		boolean unBound = false;
		try {
			O2obUser user = O2obUserManager.getInstance().getUser();
			JSONObject bindInfo = new JSONObject(user.getUserBindInfo());
			unBound = bindInfo.optString(type).equals("");
		} catch (JSONException e) {
			Logger.logThrowable("AccountManagementActivity", e);
		}
		if ("2".equals(type)) {
			if (unBound) {
				authorizePlatform(QQ.NAME, type);
			} else {
				unbindAccount(type);
			}
		} else if ("3".equals(type)) {
			if (unBound) {
				authorizePlatform(SinaWeibo.NAME, type);
			} else {
				unbindAccount(type);
			}
		} else if ("4".equals(type)) {
			if (unBound) {
				authorizePlatform(Wechat.NAME, type);
			} else {
				unbindAccount(type);
			}
		} else if ("5".equals(type)) {
			if (unBound) {
				authorizePlatform(Facebook.NAME, type);
			} else {
				unbindAccount(type);
			}
		} else if ("6".equals(type)) {
			if (unBound) {
				authorizePlatform(Twitter.NAME, type);
			} else {
				unbindAccount(type);
			}
		}

	}

	// 解绑第三方账号
	private void unbindAccount(final String bindType) {
		// Asks the server to remove the bindType link for the current username. Status 0 returns
		// the button to its bind state and saves an empty id, which also drops the platform's
		// authorization. Other statuses and network errors show the unbind failure toast.
		String path = "user?method=unbindUser";

		Map<String, String> params = new HashMap<>();
		params.put("username", this.username);
		params.put("bindType", bindType);

		VolleyInterface vif = new VolleyInterface(AccountManagementActivity.this.activity, getResources().getString(
				R.string.message_unbind_user)) {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					Logger.logError("AccountManagementActivity", response.toString());
					String statusCode = response.optString("statusCode");
					if ("0".equals(statusCode)) {// 解除绑定成功
						if (bindType.equals("2")) {
							setBindButtonState(qqBindText, true);
						} else if (bindType.equals("3")) {
							setBindButtonState(sinaBindText, true);
						} else if (bindType.equals("4")) {
							setBindButtonState(weixinBindText, true);
						} else if (bindType.equals("5")) {
							setBindButtonState(facebookBindText, true);
						} else if (bindType.equals("6")) {
							setBindButtonState(twitterBindText, true);
						}
						saveBindInfo(bindType, "");// 本地存储已解绑信息
					} else {
						Toast.makeText(AccountManagementActivity.this.context, R.string.account_unbind_user_failure,
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Logger.logThrowable("AccountManagementActivity", e);
				}
			}

			@Override
			public void onError(VolleyError error) {
				error.printStackTrace();
				Toast.makeText(AccountManagementActivity.this.context, R.string.account_unbind_user_failure,
						Toast.LENGTH_SHORT).show();
			}
		};
		VolleyRequest.request(path, params, vif);
	}

	private void authorizePlatform(String platformStr, String bindType) {
		// Reads the stored bind info again so the decision holds even when this method is called
		// on its own. An unbound type runs a ShareSDK user-info request and binds the returned
		// user id; otherwise the type is unbound.
		boolean unBound = false;
		try {
			O2obUser user = O2obUserManager.getInstance().getUser();
			JSONObject bindInfo = new JSONObject(user.getUserBindInfo());
			unBound = bindInfo.optString(bindType).equals("");
		} catch (JSONException e) {
			Logger.logThrowable("AccountManagementActivity", e);
		}
		if (unBound) {
			DialogHelper.showTakePhotoDialog(activity);
			Platform platform = ShareSDK.getPlatform(activity, platformStr);
			// An already valid platform session is removed together with its cookies, so the user
			// goes through a new login instead of reusing the stored one.
			if (platform.isValid()) {
				platform.removeAccount(true);
				ShareSDK.removeCookieOnAuthorize(true);
			}
			platform.SSOSetting(false);
			// Each callback dismisses the DialogHelper dialog shown above, and the user-facing
			// feedback goes through runOnUiThread or authResultHandler.
			platform.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					// A missing WeChat or QQ client gets its own message; other user-info failures
					// post MSG_AUTH_FAILURE.
					if (arg1 == Platform.ACTION_USER_INFOR) {
						if (arg2 instanceof WechatClientNotExistException) {// 未安装微信客户端
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ToastUtils.showToastMessage(O2obApplication.getInstance().getString(
											R.string.wechat_client_inavailable));
								}
							});
						} else if (arg2 instanceof QQClientNotExistException) {// 未安装QQ客户端
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ToastUtils.showToastMessage(O2obApplication.getInstance().getString(
											R.string.qq_client_inavailable));
								}
							});
						} else {
							authResultHandler.sendEmptyMessage(MSG_AUTH_FAILURE);
						}
					}
					DialogHelper.dismissDialog();
				}

				@Override
				public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
					DialogHelper.dismissDialog();
					if (action == Platform.ACTION_USER_INFOR) {
						if (res != null && plat != null) {// 获取授权成功结果
							// The user id stored in the platform's database after authorization
							// becomes the bind id, and the platform name selects the bind type,
							// using the same keys as showBindStatus.
							String openId = plat.getDb().getUserId();
							if (plat.getName() == SinaWeibo.NAME) {
								bindAccount(openId, "3");
							} else if (plat.getName() == Wechat.NAME) {
								bindAccount(openId, "4");
							} else if (plat.getName() == QQ.NAME) {
								bindAccount(openId, "2");
							} else if (plat.getName() == Facebook.NAME) {
								bindAccount(openId, "5");
							} else if (plat.getName() == Twitter.NAME) {
								bindAccount(openId, "6");
							}
						} else {
							authResultHandler.sendEmptyMessage(MSG_AUTH_FAILURE);
						}
					}
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {
					DialogHelper.dismissDialog();
					if (arg1 == Platform.ACTION_USER_INFOR) {
						// A cancelled user-info request also drops the partial authorization.
						arg0.removeAccount(true);
					}
					authResultHandler.sendEmptyMessage(MSG_AUTH_CANCEL);
				}
			});
			// Starts the user-info action; its result arrives in the listener above with action
			// ACTION_USER_INFOR.
			platform.showUser(null);
		} else {// 解除绑定
			unbindAccount(bindType);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The show-password checkbox switches all three password fields together between plain
		// text and masked characters.
		switch (buttonView.getId()) {
		case R.id.changepwd_show_password:
			if (isChecked) {
				oldPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				newPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				confirmPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				oldPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				newPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			break;
		}
	}

}
