/*
 * Runs the device sharing screen, where the owner lists accounts that share a device, searches for
 * and authorizes a new account, edits an account's permissions, and sets the sharing password or
 * device password. All pages live in one ViewFlipper, and the "action" extra read in initViews
 * picks which page opens first. Page changes go through onClick, which is also driven by the back
 * key and by several reply handlers. Device commands go out through OpenFireManager.sendMessage,
 * and replies come back through messageHandler, which is registered in loadExtras and routes each
 * reply by msg.what to a handle method that updates accounts and the views. Account details,
 * avatars and admin setup are fetched over HTTP with VolleyRequest. loadExtras reads the device
 * set in initViews and the views found in initData, so it must run after both.
 */
package com.galberex.hp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.VolleyError;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.adapter.SharingDeviceListAdapter;
import com.galberex.hp.bean.SharingAccount;
import com.galberex.hp.bean.RegexTextWatcher;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.device.AppPreferences;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.core.event.HandlerHolder;
import com.galberex.hp.core.http.VolleyInterface;
import com.galberex.hp.core.http.VolleyRequest;
import com.galberex.hp.fragment.VideoPageSlidingMenu;
import com.galberex.hp.util.AppUtils;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtils;
import com.galberex.hp.view.O2obEditText;
import com.galberex.hp.view.SwipeListView;
import com.galberex.hp.view.dialog.BaseDialog;
import com.galberex.hp.view.dialog.HappyCodeDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick switch handles every title and page button. The shared fields entryMode, userState,
 * searching, accounts, selectedAccount and the five permission checkbox fields carry state between
 * the pages, the click handlers and the reply handlers.
 */
public class DeviceSharingActivity extends NetworkBaseActivity implements View.OnClickListener {

    private TextView titleText;
    private EditText devicePasswordInput;
    private EditText sharedUsernameInput;
    private View titleLeftButton;
    private View nextStepButton;
    private ImageView titleEditImage;
    private ScrollView scrollView;

    /**
     * Stays 0 until a search for the current text finishes, and any edit of the username field
     * sets it back to 0. searchUser sets 1 when an account is found and 2 when none is, and the
     * next-step branch in onClick acts on that value.
     */
    private int userState = 0; // 0: 未查找, 1: 已找到, 2: 未找到
    /**
     * True only while a search started by the next-step button is in flight. It tells searchUser's
     * reply to move on, either to the authority page or a "not found" toast, instead of only
     * filling in the result row.
     */
    private boolean searching = false;
    private EditText sharingPsdInput;
    private TextView rightTitleText;

    private CheckBox deviceAuthorityBox;
    private CheckBox feedAuthorityBox;
    private CheckBox videoAuthorityBox;
    private CheckBox callAuthorityBox;
    private CheckBox photoPermissionBox;
    private Button shareButton;
    private Button saveSharingPsdButton;
    /**
     * Every command, preference key and HTTP parameter on this screen is keyed by this device's
     * id.
     */
    private Device device;
    /**
     * Children used by index: 0 is the authorized-account list, 1 is opened by the right title
     * text, 2 is the new-share authority page, 3 is the device password page, 4 is the
     * change-password page and 5 is the edit-authority page.
     */
    private ViewFlipper functionFlipper;
    private ImageView updatePassImage;
    private CheckBox showPasswordBox;
    private EditText devicePasswordInput2;
    private EditText oldPsdInput;
    private EditText newPsdInput;
    private EditText confirmPsdInput;
    private Button changePwdButton;
    private CheckBox changePwdShowPasswordBox;

    private SwipeListView listView;
    private View sharingListLine;
    /**
     * Backs accountAdapter and is never reassigned. handleAccountList refills it,
     * handleUnbindResult removes from it, and loadUserInfos fills in nicknames and types.
     * refreshAccountList only calls notifyDataSetChanged, so changes must be made to this list
     * object.
     */
    private List<SharingAccount> accounts = new ArrayList<SharingAccount>();
    /**
     * Set from the tapped list row. saveAuthorityChanges writes the checkbox values straight into
     * this object, which is the same element held in accounts.
     */
    private SharingAccount selectedAccount = null;     // 要修改授权的账号

    /**
     * Set to 1 only by the jump-to-change-password image. Back from page 3 or 4 with value 1
     * returns to page 3 and resets it to MODIFY_NONE; with any other value back finishes the
     * activity.
     */
    private int pwdFlowState;               // 1: 从设备密码页跳转到修改密码页

    /**
     * handleSharingPsdResult moves this from 0 to 2 once a sharing password is accepted, and the
     * screen then behaves as the sharing entry.
     */
    private int entryMode = 0;         // 进入此页面的流程    0:填写分享口令  1:修改分享口令  2:设备分享
    private SharingAccount newAccount = null;
    private LinearLayout modifyAuthorityLayout;
    private LinearLayout sharingAuthorityLayout;
    /**
     * Holds the per-device "no prompt" preference read in handleAccountList. When it is false, the
     * admin dialog is shown.
     */
    private boolean hasAdmin;
    private SharingDeviceListAdapter accountAdapter = null;

    @Override
    public void initViews() {
        // Base setup runs first, then the activity is registered with AppConfig under a fixed
        // name.
        super.initViews();
        AppConfig.getInstance().registerActivity(activity, "DeviceSharingActivity");
        // Only the id of the device passed in is used. The object is replaced by the stored copy
        // for the current user, and later calls use it without a null check, so the stored row
        // must exist.
        device = (Device) getIntent().getSerializableExtra("device");
        String mode = getIntent().getStringExtra("action");
        String userName = O2obUserManager.getInstance().getUser().getUsername();
        device = DeviceManager.getInstance().getDevice(userName, device.getDeviceId());
        // Maps the action extra to entryMode. A missing or unknown action leaves the default of 0.
        if ("fillSharingPsd".equals(mode)) {   // 填写/修改 分享口令
            entryMode = 0;
        } else if ("psw".equals(mode)) {      // 门限/密码修改
            entryMode = 1;
        } else if ("sharing".equals(mode)) {      // 设备分享
            entryMode = 2;
        }
    }

    @Override
    public void initData() {
        // The layout must be set before any findViewById call, here or in the later setup methods.
        setContentView(R.layout.layout_device_share);

        functionFlipper = (ViewFlipper) findViewById(R.id.mFlipper_function_device_share);
        rightTitleText = (TextView) findViewById(R.id.common_title_text_right);
        titleText = (TextView) findViewById(R.id.common_title_name);
        devicePasswordInput = (O2obEditText) findViewById(R.id.txt_device_device_password);
        sharedUsernameInput = (EditText) findViewById(R.id.edit_shared_username);
        // Any edit makes the last search result stale. It resets userState and searching and hides
        // the result row, so the next tap on next-step searches the new text. Because it also
        // clears searching, a reply that arrives after the text changed only fills in the row and
        // does not advance to the authority page.
        sharedUsernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                userState = 0;
                searching = false;
                findViewById(R.id.fl_user).setVisibility(View.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        devicePasswordInput2 = (O2obEditText) findViewById(R.id.txt_device_device_password);
        oldPsdInput = (EditText) findViewById(R.id.mEdit_old_psd);
        newPsdInput = (EditText) findViewById(R.id.mEdit_new_psd);
        confirmPsdInput = (EditText) findViewById(R.id.mEdit_confirm_psd);
        sharingPsdInput = ((EditText) findViewById(R.id.device_share_fill_device_password));
        modifyAuthorityLayout = (LinearLayout) findViewById(R.id.layout_modify_authority);
        sharingAuthorityLayout = (LinearLayout) findViewById(R.id.linearLayout_sharing_authority);
        shareButton = (Button) findViewById(R.id.device_share_share);
        changePwdButton = (Button) findViewById(R.id.btn_change_userpwd);
        saveSharingPsdButton = (Button) findViewById(R.id.device_share_save_sharing_psd);
        updatePassImage = (ImageView) findViewById(R.id.imageview_jump_updatePass);
        titleLeftButton = findViewById(R.id.common_title_button_left);
        nextStepButton = findViewById(R.id.device_share_next_step);
        titleEditImage = (ImageView) findViewById(R.id.common_title_img_edit);
        sharingListLine = findViewById(R.id.sharing_device_list_line1);
        scrollView = (ScrollView) findViewById(R.id.mScrollView_device_share);
        showPasswordBox = (CheckBox) findViewById(R.id.device_share_checkbox);
        AppUtils.setDrawablePaddingFromRes(showPasswordBox, R.drawable.show_password_checkbox_selector, 8, 19);
        changePwdShowPasswordBox = (CheckBox) findViewById(R.id.changepwd_show_password);
        AppUtils.setDrawablePaddingFromRes(changePwdShowPasswordBox, R.drawable.show_password_checkbox_selector, 8, 19);
        listView = (SwipeListView) findViewById(R.id.mList_swipeListView);
    }

    @Override
    public void initListeners() {
        // A second watcher on the same field, so each edit runs both this one and the state-reset
        // watcher above.
        sharedUsernameInput.addTextChangedListener(new RegexTextWatcher(sharedUsernameInput));
        rightTitleText.setOnClickListener(this);
        titleLeftButton.setOnClickListener(this);
        nextStepButton.setOnClickListener(this);
        titleEditImage.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        changePwdButton.setOnClickListener(this);
        saveSharingPsdButton.setOnClickListener(this);
        updatePassImage.setOnClickListener(this);
        // The search icon calls searchUser without setting searching, so its reply only fills in
        // the result row.
        findViewById(R.id.iv_search).setOnClickListener(this);
        /*
            “显示密码”的 Checkbox 的事件绑定
        */
        showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The visible-password and hidden-password input types both keep
                    // TYPE_CLASS_TEXT, and the cursor is put back at the end of the text after
                    // each type change.
                    devicePasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    devicePasswordInput.setSelection(devicePasswordInput.length());
                } else {
                    devicePasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    devicePasswordInput.setSelection(devicePasswordInput.length());
                }
            }
        });
        /*
            修改密码页面的CheckBox事件绑定
        */
        changePwdShowPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The change-password page switches all three fields together using transformation
                // methods rather than input types.
                if (isChecked) {
                    oldPsdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    newPsdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    confirmPsdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    oldPsdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    newPsdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    confirmPsdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        /*
            已授权用户列表项的点击事件
         */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Re-points the shared checkbox fields at the boxes on the edit-authority page, so
                // saveAuthorityChanges reads these boxes. showSharingAuthority later points the
                // same fields at the new-share page.
                deviceAuthorityBox = (CheckBox) modifyAuthorityLayout.findViewById(R.id.checkbox_open_device_authority);
                videoAuthorityBox = (CheckBox) modifyAuthorityLayout.findViewById(R.id.checkbox_open_video_authority);
                feedAuthorityBox = (CheckBox) modifyAuthorityLayout.findViewById(R.id.checkbox_open_feed_authority);
                callAuthorityBox = (CheckBox) modifyAuthorityLayout.findViewById(R.id.checkbox_open_call_authority);
                photoPermissionBox = (CheckBox) modifyAuthorityLayout.findViewById(R.id.checkbox_open_photo_authority);
                functionFlipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_in));
                functionFlipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_out));
                functionFlipper.setDisplayedChild(5);    // 修改授权页面
                rightTitleText.setVisibility(View.GONE);
                titleEditImage.setVisibility(View.VISIBLE);
                titleText.setText(R.string.Share_Authority);
                titleEditImage.setImageResource(R.drawable.selector_save_pet_info);
                // The row position is used directly as an index into accounts.
                selectedAccount = accounts.get(position);
                // The device box is set before the other four. On a second row tap, the listener
                // from an earlier tap is still attached and can switch all four sub-boxes to
                // match; the next four lines then restore each one to the account's own values.
                deviceAuthorityBox.setChecked(selectedAccount.getOpenStatus());
                videoAuthorityBox.setChecked(selectedAccount.getVideoPermission());
                feedAuthorityBox.setChecked(selectedAccount.getFeedPermission());
                callAuthorityBox.setChecked(selectedAccount.getCallPermission());
                photoPermissionBox.setChecked(selectedAccount.getPhotoPermission());
                // The device box acts as a master: checking it checks all four sub-boxes and
                // unchecking it clears them. Changing a sub-box does not change the master.
                deviceAuthorityBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            videoAuthorityBox.setChecked(true);
                            feedAuthorityBox.setChecked(true);
                            callAuthorityBox.setChecked(true);
                            photoPermissionBox.setChecked(true);
                        } else {
                            videoAuthorityBox.setChecked(false);
                            feedAuthorityBox.setChecked(false);
                            callAuthorityBox.setChecked(false);
                            photoPermissionBox.setChecked(false);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void loadExtras() {
        // The handler is registered before any command is sent from this screen, so device replies
        // reach messageHandler.
        HandlerHolder.getInstance().setHandler(messageHandler);
        // The stored sharing password for this user and device. Mode 1 shows it in a locked field.
        String password = AppPreferences.getSharingPassword(
                O2obUserManager.getInstance().getUser().getUsername(),
                device.getDeviceId()
        );     // 当前设备的分享密码
        if (entryMode == 0) {        // 填写分享口令
            // Mode 0 labels the button as confirm and leaves the field editable. Mode 1 labels it
            // as modify and locks the field, so tapping it opens the change-password page instead
            // of saving.
            saveSharingPsdButton.setText(activity.getResources().getString(R.string.message_dialog_confirm));
        } else if (entryMode == 1) { // 修改分享口令
            saveSharingPsdButton.setText(activity.getResources().getString(R.string.device_share_modify_sharing_psd));
            sharingPsdInput.setEnabled(false);     // 如果是修改分享密码流程,则进来时分享密码输入框禁止输入
            sharingPsdInput.setText(password);
        }


        // 设置适配器,加载一次已授权用户列表,并对列表高度进行重置
        accountAdapter = new SharingDeviceListAdapter(listView, accounts, device.getDeviceId(), activity);
        listView.setAdapter(accountAdapter);
        listView.setEmptyView(findViewById(R.id.ll_nomsg));
        listView.setParentScrollView(scrollView);
        int paddingTop = accountAdapter.setListViewHeightBasedOnChildren(listView);
        listView.setMaxHeight(paddingTop);

        // The sharing entry stays on child 0 and sends command 39 with an empty payload. Every
        // other case opens page 3 when the mode is 0 and VideoPageSlidingMenu.sharingMode is 0,
        // and page 4 otherwise. Mode 1 and mode 0 with a nonzero sharingMode both land on page 4.
        if (entryMode == 2) { // 根据进入此页面的流程不同(设备分享,输入门限密码&修改设备密码,填写/修改 分享口令) 决定页面应该显示哪个
            titleText.setText(getResources().getString(R.string.silding_menu_device_share));    // 设备分享页调整标题

            String command = DeviceCommandDispatcher.buildCommand(
                    (byte) 39,
                    "");
            OpenFireManager.sendMessage(device.getDeviceId(),
                    command);
        } else {
            if (entryMode == 0 && VideoPageSlidingMenu.sharingMode == 0) {   // 填写/修改 分享口令
                showDevicePswPage();
            } else {                            // 门限/密码修改
                showChangePwdScreen();
            }
        }
    }

    /**
     * Builds the admin code dialog 500 ms later on the main looper, and only when no dialog is
     * currently held. Confirm compares the entered key with the first six characters of the device
     * id reversed; for id "AB12CD34" that is "DC21BA". A mismatch keeps the dialog open and shows
     * an error toast, and a match calls setAdminUser. The device id must be at least six
     * characters long for substring to succeed.
     */
    public void showOfflineDialog() {
        if (happyCodeDialog == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    happyCodeDialog = new HappyCodeDialog(activity, device.getDeviceId());
                    happyCodeDialog
                            .setConfirmListener(Objects.requireNonNull(new BaseDialog(O2obApplication.getInstance())).new ClickCallback() {
                                @Override
                                public void onTextClicked(Dialog alertDialog, View view, String key) {
                                    StringBuffer sbReverse = new StringBuffer(device.getDeviceId().substring(0, 6)).reverse();
                                    if (!sbReverse.toString().equals(key)) {
                                        happyCodeDialog.dismissOnClick = false;
                                        ToastUtils.showToast(activity.getResources().getString(R.string.happy_code_errer));
                                    } else {
                                        setAdminUser(activity, happyCodeDialog);
                                    }
                                }
                            })
                            .setCancelListener(Objects.requireNonNull(new BaseDialog(O2obApplication.getInstance())).new ClickCallback() {
                                @Override
                                public void onTextClicked(Dialog alertDialog, View view, String key) {
                                    // Cancel lets the dialog close on click again, after an
                                    // earlier wrong key set dismissOnClick to false.
                                    happyCodeDialog.dismissOnClick = true;
                                }
                            })
                            .showCentered();
                    // Clearing the field when the dialog closes lets a later call to
                    // showOfflineDialog build a new one.
                    happyCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            happyCodeDialog = null;
                        }
                    });
                }
            }, 500);
        }
    }

    /**
     * Sends the device id to setManage. A statusCode of 0 sets the device's admin style to "1" and
     * saves it, so the empty-style check in handleAccountList no longer prompts for this device.
     * Any other status, or a network error, shows the failure toast. The dialog is dismissed in
     * every outcome.
     */
    public void setAdminUser(final Activity activity, final HappyCodeDialog happyCodeDialog) {
        Map<String, String> maps = new HashMap<>();
        maps.put("deviceId", device.getDeviceId());
        VolleyRequest.request("device?method=setManage", maps, new VolleyInterface(activity, activity.getString(R.string.load_pet_message)) {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (jsonObject.optInt("statusCode") == 0) {
                    ToastUtils.showToast(activity.getResources().getString(R.string.pass_admin));
                    device.setAdminUserStyle("1");
                    DeviceManager.getInstance().updateDevice(device);
                } else {
                    ToastUtils.showToast(activity.getResources().getString(R.string.pass_setFail));
                }
                happyCodeDialog.dismiss();
            }

            @Override
            public void onError(VolleyError volleyError) {
                volleyError.printStackTrace();
                happyCodeDialog.dismiss();
                ToastUtils.showToast(activity.getResources().getString(R.string.pass_setFail));
            }
        });
    }

    /**
     * Shows page 3 without setting animations, so the flipper uses whichever animations were last
     * set.
     */
    private void showDevicePswPage() {
        titleText.setText(getResources().getString(R.string.silding_menu_device_psw));
        functionFlipper.setDisplayedChild(3);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs after every change to accounts and after each avatar download. It hides the divider
     * when the list is empty, notifies the adapter, and sets the list height again from the
     * adapter's measurement.
     */
    private void refreshAccountList() {
        if (accounts.size() == 0) {      // 已授权用户列表,根据是否有数据,设置分割线的显示与隐藏
            sharingListLine.setVisibility(View.GONE);
        } else {
            sharingListLine.setVisibility(View.VISIBLE);
        }
        accountAdapter.notifyDataSetChanged();
        int paddingTop = accountAdapter.setListViewHeightBasedOnChildren(listView);
        listView.setMaxHeight(paddingTop);
    }

    /**
     * Handles the device password reply. The progress dialog is dismissed before parsing, so a
     * malformed reply only gets logged. A result of 0 stores newPsd as the sharing password for
     * this user and device and then acts like the back button. A result of -1 means the old
     * password was wrong, and any other value gives the generic failure toast.
     */
    private void handlePasswordChanged(String message) {
        try {
            DialogHelper.dismissDialog();

            final JSONObject jsonObject = new JSONObject(message);
            if (jsonObject.getInt("result") == 0) { // 修改密码成功
                ToastUtils.showToast(activity.getResources().getString(R.string.message_dialog_content_pastwordchangesucess));
                String newPassword = jsonObject.getString("newPsd");
                AppPreferences.setSharingPassword(
                        O2obUserManager.getInstance().getUser().getUsername(),
                        device.getDeviceId(),
                        newPassword
                );

                // Acts like the back button. On page 4 with pwdFlowState 1 this returns to page 3;
                // otherwise it finishes the activity, or in the sharing entry it goes back to the
                // list.
                onClick(findViewById(R.id.common_title_button_left));
            } else if (jsonObject.getInt("result") == -1) {   // 旧密码错误
                ToastUtils.showToast(activity.getResources().getString(R.string.message_popwindow_oldpasswordiserror));
            } else {
                ToastUtils.showToast(activity.getResources().getString(R.string.message_dialog_content_pastwordchangefault));
            }
        } catch (JSONException e) {
            Logger.logThrowable("DeviceSharingActivity", e);
        }
    }

    private void handleUnbindResult(String message) {
        try {
            DialogHelper.dismissDialog();

            JSONObject jsonObject = new JSONObject(message);
            if (jsonObject.getInt("result") == 0) {    // 解绑用户成功
                String unbindedUsername = jsonObject.getString("username");
                SharingAccount unbindedAccount = null;
                for (SharingAccount account : accounts) {
                    if (account.getUsername().equals(unbindedUsername.replace("\\40", "@"))) {    // 返回的用户名中 "\40" 还原为 "@"
                        unbindedAccount = account;
                    }
                }
                accounts.remove(unbindedAccount);
                ToastUtils.showToast(activity.getResources().getString(R.string.sharing_device_unbind_user_success));
            } else {
                ToastUtils.showToast(activity.getResources().getString(R.string.sharing_device_unbind_user_failure));
            }

            refreshAccountList();
        } catch (JSONException e) {
            Logger.logThrowable("DeviceSharingActivity", e);
        }
    }

    /**
     * The password is read from the field when the reply arrives, not when the save was sent. On
     * result 0 from mode 0, the screen becomes the sharing entry: it flips to the list page and
     * sends command 39. Every success stores the password and locks the field with a modify label.
     * A failure leaves the field editable for another try.
     */
    private void handleSharingPsdResult(String message) {
        try {
            DialogHelper.dismissDialog();
            String password = sharingPsdInput.getText().toString();

            JSONObject jsonObject = new JSONObject(message);
            if (jsonObject.getInt("result") == 0) {
                if (entryMode == 0) {                  // 填写分享密码成功后, 刷新已授权用户列表
                    entryMode = 2;

                    functionFlipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_in));
                    functionFlipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_out));
                    functionFlipper.setDisplayedChild(0);
                    titleText.setText(getResources().getString(R.string.silding_menu_device_share));    // 设备分享页调整标题

                    String command = DeviceCommandDispatcher.buildCommand(
                            (byte) 39,
                            "");
                    OpenFireManager.sendMessage(
                            device.getDeviceId(),
                            command
                    );

                }
                AppPreferences.setSharingPassword(
                        O2obUserManager.getInstance().getUser().getUsername(),
                        device.getDeviceId(),
                        password);
                saveSharingPsdButton.setText(activity.getResources().getString(R.string.device_share_modify_sharing_psd));
                sharingPsdInput.setEnabled(false);
            } else {
                ToastUtils.showToast(activity.getResources().getString(R.string.sharing_device_sharing_psd_error));
            }
        } catch (JSONException e) {
            Logger.logThrowable("DeviceSharingActivity", e);
        }
    }

    /**
     * The reply is a JSON array of strings, and each string is parsed by SharingAccount.formart.
     * The list is cleared first so repeated replies replace it instead of adding to it. If parsing
     * fails partway, the accounts read so far stay and the refresh here is skipped, but the
     * finally block still requests user details.
     */
    private void handleAccountList(String message) {
        try {
            JSONArray jsonAccounts = new JSONArray(message);
            accounts.clear();
            for (int i = 0; i < jsonAccounts.length(); i++) {
                SharingAccount account = SharingAccount.formart(jsonAccounts.getString(i));
                accounts.add(account);
            }
            refreshAccountList();
        } catch (Exception e) {
            Logger.logThrowable("DeviceSharingActivity", e);
        } finally {
            // 加载用户头像和昵称
            loadUserInfos();

            // Runs only in the sharing entry and only when the device's admin style is empty. The
            // admin dialog then appears unless the per-device "no prompt" preference is set.
            if (entryMode == DeviceSharingActivity.DEVICE_SHARING_ENTRY) {
                String value = device.getAdminUserStyle();
                String deviceId = device.getDeviceId();
                if ("".equals(value)) {
                    hasAdmin = AppPreferences.getPassCheckNoPrompt(deviceId);
                    if (!hasAdmin) {
                        showOfflineDialog();
                    }
                }
            }
        }
    }

    /**
     * 加载用户头像、昵称
     */
    private void loadUserInfos() {
        // Joins the usernames with a trailing comma, so ["a","b"] becomes "a,b,". An empty list
        // still sends a request with an empty value. On statusCode 0, each returned entry fills in
        // the first account with the same username. A missing nickname or userType throws, which
        // skips the remaining entries and the refresh, while a missing userPass becomes an empty
        // string. Icons load only after this because their file names depend on userType.
        StringBuffer sbBuffer = new StringBuffer();
        for (SharingAccount account : accounts) {
            sbBuffer.append(account.getUsername() + ",");
        }

        Map<String, String> maps = new HashMap<>();
        maps.put("usernames", sbBuffer.toString());
        VolleyRequest.request("user?method=getUserInfo", maps, new VolleyInterface(activity, getResources().getString(R.string.message_loading_more)) {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (jsonObject.optInt("statusCode") == 0) {
                        JSONArray  jsonArray = jsonObject.getJSONArray("userInfos");
                        for(int i = 0; i < jsonArray.length(); i++){
                            JSONObject obj = jsonArray.getJSONObject(i);
                            for(SharingAccount account : accounts){
                                if(account.getUsername().equals(obj.getString("username"))){
                                    account.setSharerNickname(obj.getString("nickname"));
                                    account.setUserType(obj.getString("userType"));
                                    account.setUserPass(obj.optString("userPass"));
                                    break;
                                }
                            }
                        }
                        refreshAccountList();
                        loadUserIcons();
                    }
                } catch (Exception e) {
                    Logger.logThrowable("DeviceSharingActivity", e);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                volleyError.printStackTrace();
            }
        });
    }

    /**
     * 搜索用户
     *
     * @param username
     */
    private void searchUser(String username) {
        // Only the first returned entry is used. With searching set: found goes to the authority
        // page, not found gives a toast, and both clear searching. Without it, the result row is
        // filled in. A nonzero statusCode changes no state, and a JSON error sets userState to 2.
        // A network error clears searching but leaves userState as it was, so the next tap on
        // next-step searches again.
        Map<String, String> maps = new HashMap<>();
        maps.put("userUnique", username);
        VolleyRequest.request("user?method=getUserInfo", maps, new VolleyInterface() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    DialogHelper.dismissDialog();

                    if (jsonObject.optInt("statusCode") == 0) {
                        JSONArray  jsonArray = jsonObject.getJSONArray("userInfos");

                        if(jsonArray.length()==0){
                            userState = 2;
                            if (searching) {
                                searching = false;
                                ToastUtils.showToastResource(R.string.user_not_found);
                            } else {
                                showSearchedUser(null);
                            }
                        }else{
                            JSONObject obj = jsonArray.getJSONObject(0);
                            SharingAccount account = new SharingAccount();
                            account.setUsername(obj.getString("username"));
                            account.setSharerNickname(obj.getString("nickname"));
                            account.setUserType(obj.getString("userType"));
                            account.setUserPass(obj.optString("userPass"));

                            // The row is filled in before the found/not-found branch, so the
                            // authority path also leaves the found user's row visible.
                            showSearchedUser(account);

                            userState = 1;
                            if (searching) {
                                searching = false;
                                showSharingAuthority();
                            } else {
                                showSearchedUser(account);
                            }
                        }
                    }
                } catch (JSONException e) {
                    userState = 2;
                    Logger.logThrowable("DeviceSharingActivity", e);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                volleyError.printStackTrace();
                DialogHelper.dismissDialog();
                searching = false;
            }
        });
    }

    /**
     * For a found account, the avatar URL is built from the username and type. Third-party
     * accounts show their type name instead of the username, and the id text is set only when
     * userPass is not empty. For null, the icon and id are hidden and the name line shows "not
     * found". Both paths make the row visible, and the username watcher hides it again on the next
     * edit.
     */
    private void showSearchedUser(SharingAccount account) {
        if (account != null) {
            SimpleDraweeView iconView = (SimpleDraweeView) findViewById(R.id.iv_user_icon_list);
            TextView nameView = (TextView) findViewById(R.id.tv_user_list);
            TextView userIdView = (TextView) findViewById(R.id.tv_user_id);

            iconView.setVisibility(View.VISIBLE);
            userIdView.setVisibility(View.VISIBLE);

            String fileName = AppConfig.getInstance().buildAvatarFileName(account.getUsername(), account.getUserType());
            iconView.setImageURI(Uri.parse(ServerConfig.getInstance().getUserIconUrl(fileName)));
            if(account.isThirdParty()) {
                // 第三方用户名显示为第三方渠道名
                nameView.setText(account.getUserTypeName());
            }else{
                nameView.setText(account.getUsername());
            }
            if(!TextUtils.isEmpty(account.getUserPass())) {
                userIdView.setText("(" + account.getUserPass() + ")");
            }
        } else {
            SimpleDraweeView iconView = (SimpleDraweeView) findViewById(R.id.iv_user_icon_list);
            TextView nameView = (TextView) findViewById(R.id.tv_user_list);
            TextView userIdView = (TextView) findViewById(R.id.tv_user_id);

            iconView.setVisibility(View.GONE);
            userIdView.setVisibility(View.GONE);

            nameView.setText(R.string.user_not_found);
        }
        findViewById(R.id.fl_user).setVisibility(View.VISIBLE);
    }

    /**
     * Starts one download per account into the picture cache under the avatar file name. Each
     * success refreshes the list, so N accounts can cause up to N refreshes.
     */
    private void loadUserIcons() {
        for (int i = 0; i < accounts.size(); i++) {
            String fileName = AppConfig.getInstance().buildAvatarFileName(accounts.get(i).getUsername(), accounts.get(i).getUserType());
            VolleyRequest.loadBitmap(
                    ServerConfig.getInstance().getUserIconUrl(fileName),
                    FileUploadUtil.getPictureCacheDir() + "/" + fileName,
                    new TimeoutCallback() {
                        @Override
                        public void onStatus(boolean action) {
                            if (action) {
                                refreshOnUiThread();
                            }
                        }
                    });
        }
    }

    /**
     * The refresh goes through runOnUiThread, so it touches views on the main thread whatever
     * thread reports the download status.
     */
    private void refreshOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAccountList();
            }
        });
    }

    /**
     * The outcome is handled only after the progress dialog has been dismissed. A nonzero result
     * keeps the current page and shows the share-failed toast. A result of 0 clears the username
     * field, which also resets userState through the watcher, and then acts like the back button.
     * Both sendShareRequest and saveAuthorityChanges use command 38, but only sendShareRequest
     * sets sharePending, so a successful permission edit goes back without the "request sent"
     * toast.
     */
    private void handleShareRequestResult(final int result, String message) {
        try {
            DialogHelper.dismissDialogThen(new TimeoutCallback() {
                @Override
                public void onComplete() {
                    // A refused share or permission change keeps the page as it is.
                    if (result != 0) {
                        sharePending = false;
                        Toast.makeText(activity, R.string.share_failed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    sharedUsernameInput.setText("");
                    onClick(findViewById(R.id.common_title_button_left));
                    if (sharePending) {
                        sharePending = false;
                        Toast.makeText(activity, R.string.share_request_send_result, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            Logger.logThrowable("DeviceSharingActivity", e);
        }
    }

    @Override
    public void onClick(View v) {
        // Besides real clicks, this is called with the left title button view by the back key and
        // by the password and share reply handlers.
        switch (v.getId()) {
            case R.id.btn_change_userpwd:  //修改设备密码
                changeDevicePassword();
                break;
            case R.id.common_title_button_left:
                // In the sharing entry, back from the list page finishes the activity and back
                // from any other page returns to the list. In the other entries, pages 3 and 4
                // either go back to page 3 (when reached from it) or finish. For example,
                // "fillSharingPsd" opens page 3, the jump image opens page 4 with pwdFlowState 1,
                // back returns to page 3, and back again finishes. Any other page goes to page 3.
                if (entryMode == DeviceSharingActivity.DEVICE_SHARING_ENTRY) {   // 也就是设备分享入口
                    if (functionFlipper.getDisplayedChild() == 0) {  // 已授权设备列表页面的标题栏返回按钮,退出当前 Activity;其他页面的返回则显示已授权设备列表
                        finishWithTransition();
                    } else {
                        backToShareList();
                    }
                } else {                         // 也就是 修改门限密码/密码 入口
                    AppUtils.hideKeyboard(this);
                    if (functionFlipper.getDisplayedChild() == 3 || functionFlipper.getDisplayedChild() == 4) {
                        if (pwdFlowState == 1) {
                            showDevicePswPage();                 // 从设备密码页跳转而来时，返回设备密码页
                            pwdFlowState = DeviceSharingActivity.MODIFY_NONE;
                        } else {
                            finishWithTransition();
                        }
                    } else {
                        functionFlipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.back_account));
                        functionFlipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.to_left_out));
                        functionFlipper.setDisplayedChild(3);
                    }

                }
                break;
            case R.id.common_title_img_edit:          // 修改授权页面点击保存
                // The save icon only acts on the edit-authority page.
                if (functionFlipper.getDisplayedChild() == 5) {
                    saveAuthorityChanges();
                }
                break;
            case R.id.common_title_text_right:        // 点击标题栏右侧按钮
                functionFlipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_in));
                functionFlipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_out));
                functionFlipper.setDisplayedChild(1);
                break;
            case R.id.device_share_next_step:          // 如果当前输入的用户名有效，下一步就是设置授权页；无效则只弹提示
                try {
                    // The check uses the sharing password saved in preferences, not the text
                    // field. Until a sharing password has been saved, next-step only shows the
                    // "not empty" toast even when a username is filled in.
                    String username = sharedUsernameInput.getText().toString();
                    String password = AppPreferences.getSharingPassword(O2obUserManager.getInstance().getUser().getUsername(), device.getDeviceId()); // 获取分享密码
                    if ("".equals(username)
                            || "".equals(password)) {
                        ToastUtils.showToast(activity.getResources().getString(R.string.sharing_device_not_empty));
                        return;
                    }

                    if (userState == 0) {      // 未开始对用户输入的分享账号进行过搜索
                        // Shows the waiting dialog that searchUser's reply or error dismisses, and
                        // sets searching so the reply moves on to the next step.
                        DialogHelper.showTakePhotoDialog(this);
                        searching = true;
                        searchUser(sharedUsernameInput.getText().toString());
                    } else if (userState == 1) {  // 搜索到有效的用户，则进入权限授权页面
                        showSharingAuthority();
                    } else {  // userState == 2
                        ToastUtils.showToastResource(R.string.user_not_found);
                    }
                } catch (Exception e) {
                    Logger.logThrowable("DeviceSharingActivity", e);
                }
                break;
            case R.id.device_share_save_sharing_psd:
                // Only mode 0 saves the sharing password, and only when the field is not empty.
                // Every other mode uses this button to open page 4.
                if (entryMode == 0) { // 填写分享口令流程，点击为 “保存分享口令” 功能
                    if (TextUtils.isEmpty(sharingPsdInput.getText().toString())) {
                        ToastUtils.showToast(activity.getResources().getString(R.string.password_not_empty));
                        return;
                    }
                    saveSharingPsd();
                } else {  // 其他流程，点击为 “更改” 功能
                    functionFlipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_in));
                    functionFlipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_out));
                    functionFlipper.setDisplayedChild(4);
                    titleEditImage.setVisibility(View.GONE);
                }
                break;
            case R.id.device_share_share:      // 点击 “分享” 按钮发送授权信息
                sendShareRequest();
                break;
            case R.id.iv_search:
                String username = sharedUsernameInput.getText().toString();
                if (!TextUtils.isEmpty(username)) {
                    searchUser(username);
                }
                break;
            case R.id.imageview_jump_updatePass:         // 点击跳转到更改密码页面
                pwdFlowState = 1;
                showChangePwdScreen();
                break;
        }
    }

    /**
     * Returns to the list page and restores that page's title bar. Clearing the username also
     * resets userState and hides the result row through the watcher.
     */
    private void backToShareList() {
        functionFlipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.back_account));
        functionFlipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.to_left_out));
        functionFlipper.setDisplayedChild(0);
        titleEditImage.setVisibility(View.GONE);
        rightTitleText.setVisibility(View.VISIBLE);
        titleText.setText(getResources().getString(R.string.silding_menu_device_share));
        AppUtils.hideKeyboard(this);
        sharedUsernameInput.setText("");
    }

    /**
     * Opens page 4 and hides the save icon. No animations are set here, so the last ones set are
     * used.
     */
    public void showChangePwdScreen() {
        functionFlipper.setDisplayedChild(4);
        titleText.setText(getResources().getString(R.string.function_changepsd));
        titleEditImage.setVisibility(View.GONE);
    }

    /**
     * Sends the field's text as {"sharingPsd": ...} with command 40 and shows the waiting dialog.
     * Nothing is stored locally here; handleSharingPsdResult stores the password only on result 0.
     */
    private void saveSharingPsd() {
        try {
            DialogHelper.showTakePhotoDialog(activity);

            String password = sharingPsdInput.getText().toString();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sharingPsd", password);

            String command = DeviceCommandDispatcher.buildCommand(
                    (byte) 40,
                    jsonObject);
            OpenFireManager.sendMessage(
                    device.getDeviceId(),
                    command);
        } catch (Exception e) {
            Logger.logThrowable("DeviceSharingActivity", e);
        }
    }

    /**
     * Points the shared checkbox fields at the new-share page and checks every permission by
     * default before showing page 2. The master listener cascades as it does on the edit page, and
     * showSharingAuthority attaches it again on each call.
     */
    private void showSharingAuthority() {
        deviceAuthorityBox =  sharingAuthorityLayout.findViewById(R.id.checkbox_open_device_authority);
        videoAuthorityBox = sharingAuthorityLayout.findViewById(R.id.checkbox_open_video_authority);
        feedAuthorityBox = sharingAuthorityLayout.findViewById(R.id.checkbox_open_feed_authority);
        callAuthorityBox = sharingAuthorityLayout.findViewById(R.id.checkbox_open_call_authority);
        photoPermissionBox = sharingAuthorityLayout.findViewById(R.id.checkbox_open_photo_authority);

        deviceAuthorityBox.setChecked(true);
        videoAuthorityBox.setChecked(true);
        feedAuthorityBox.setChecked(true);
        callAuthorityBox.setChecked(true);
        photoPermissionBox.setChecked(true);
        deviceAuthorityBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    videoAuthorityBox.setChecked(true);
                    feedAuthorityBox.setChecked(true);
                    callAuthorityBox.setChecked(true);
                    photoPermissionBox.setChecked(true);
                } else {
                    videoAuthorityBox.setChecked(false);
                    feedAuthorityBox.setChecked(false);
                    callAuthorityBox.setChecked(false);
                    photoPermissionBox.setChecked(false);
                }
            }
        });

        functionFlipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_in));
        functionFlipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_out));
        functionFlipper.setDisplayedChild(2);
        AppUtils.hideKeyboard(activity);
    }

    /**
     * The checks run in order and stop at the first failure: old empty, old equals new, new empty,
     * confirm empty, then confirm mismatch. For example, old "a" and new "a" gives the "cannot be
     * the same" toast. Old "  " with new "" fails the trimmed check, so the confirm-empty toast
     * appears instead of the new-empty one.
     */
    private void changeDevicePassword() {
        String oldpass = oldPsdInput.getText().toString();
        String newpass = newPsdInput.getText().toString();
        String confirmpass = confirmPsdInput.getText().toString();

        if (oldpass.equals("")) {
            ToastUtils.showToast(getString(R.string.message_popwindow_oldpasswordnotnull));
        } else if (!oldpass.equals("")
                && oldpass.equals(newpass)) {
            ToastUtils.showToast(getString(R.string.message_popwindow_newoldpasswordcannotsame));
        } else if (!oldpass.trim().equals("")
                && newpass.equals("")) {
            ToastUtils.showToast(getString(R.string.message_popwindow_newpasswordcannotnull));
        } else if (confirmpass.equals("")) {
            ToastUtils.showToast(getString(R.string.message_popwindow_newpasswordnull));
        } else if (!newpass.equals(confirmpass)) {
            ToastUtils.showToast(getString(R.string.message_popwindow_newpassworddisaffinity));
        } else {
            // The waiting dialog shown here is dismissed by handlePasswordChanged. Command 42
            // carries the old and new passwords as JSON.
            DialogHelper.showTakePhotoDialog(activity);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("oldPsd", oldpass);
                jsonObject.put("newPsd", newpass);
                String command = DeviceCommandDispatcher.buildCommand(
                        (byte) 42,
                        jsonObject);
                OpenFireManager.sendMessage(device.getDeviceId(), command);
            } catch (Exception e) {
                Logger.logThrowable("DeviceSharingActivity", e);
            }
        }
    }

    /**
     * Set only by sendShareRequest and cleared by handleShareRequestResult. It decides whether a
     * successful command 38 reply shows the "request sent" toast.
     */
    private boolean sharePending = false;

    /**
     * 点击“分享”向设置的分享对象发送授权信息
     */
    private void sendShareRequest() {
        // The target username is read from the field at the time of the tap, not from the searched
        // account. The sharer name, nickname and stored sharing password come from the current
        // user. The five permissions come from whichever checkboxes the shared fields point to,
        // which is the new-share page after showSharingAuthority. The account is sent as Gson JSON
        // with command 38.
        sharePending = true;
        DialogHelper.showTakePhotoDialog(activity);
        newAccount = new SharingAccount();

        String username = sharedUsernameInput.getText().toString();
        String sharingPassword = AppPreferences.getSharingPassword(O2obUserManager.getInstance().getUser().getUsername(), device.getDeviceId());

        newAccount.setUsername(username);
        newAccount.setSharer(O2obUserManager.getInstance().getUser().getUsername());
        newAccount.setSharerNickname(O2obUserManager.getInstance().getUser().getNickname());
        newAccount.setSharingPasswd(sharingPassword);
        newAccount.setOpenStatus(deviceAuthorityBox.isChecked());
        newAccount.setVideoPermission(videoAuthorityBox.isChecked());
        newAccount.setFeedPermission(feedAuthorityBox.isChecked());
        newAccount.setCallPermission(callAuthorityBox.isChecked());
        newAccount.setPhotoPermission(photoPermissionBox.isChecked());

        String bindCommand = DeviceCommandDispatcher.buildCommand(
                (byte) 38,
                new Gson().toJson(newAccount));
        OpenFireManager.sendMessage(
                device.getDeviceId(), bindCommand);
    }

    /**
     * Writes the checkbox values into selectedAccount, which is the element held in accounts,
     * before sending. The list therefore holds the new permissions even if the device later
     * rejects the change.
     */
    private void saveAuthorityChanges() {
        DialogHelper.showTakePhotoDialog(activity);
        selectedAccount.setOpenStatus(deviceAuthorityBox.isChecked());
        selectedAccount.setVideoPermission(videoAuthorityBox.isChecked());
        selectedAccount.setFeedPermission(feedAuthorityBox.isChecked());
        selectedAccount.setCallPermission(callAuthorityBox.isChecked());
        selectedAccount.setPhotoPermission(photoPermissionBox.isChecked());

        String bindCommand = DeviceCommandDispatcher.buildCommand(
                (byte) 38,
                new Gson().toJson(selectedAccount));
        OpenFireManager.sendMessage(device.getDeviceId(), bindCommand);
    }

    /**
     * Created with the looper of the thread that builds the activity, so every handle method runs
     * there. Each reply passes its payload in msg.obj as a string, and case 939 also passes the
     * result code in arg1.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 940:
                    handleAccountList(msg.obj.toString());
                    break;
                case 941:
                    handleSharingPsdResult(msg.obj.toString());
                    break;
                case 942:
                    handleUnbindResult(msg.obj.toString());
                    break;
                case 939:
                    handleShareRequestResult(msg.arg1, msg.obj.toString());
                    break;
                case 943:
                    handlePasswordChanged(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Equal to entryMode 2, the device sharing entry.
     */
    private static final int DEVICE_SHARING_ENTRY = 2;

    /**
     * The pwdFlowState value meaning page 4 was not reached from page 3.
     */
    private final static int MODIFY_NONE = 0;
    /**
     * Non-null while an admin code dialog exists, so showOfflineDialog does not build a second
     * one. The dismiss listener sets it back to null.
     */
    HappyCodeDialog happyCodeDialog = null;

    /**
     * Finishes the activity with the right-push animations.
     */
    private void finishWithTransition() {
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key follows the same path as the title back button and is consumed. Other keys
        // keep the default behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onClick(findViewById(R.id.common_title_button_left));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
