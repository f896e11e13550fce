/*
 * Lets the user type a pairing code into a framed text field and turns the completed code into a
 * device to add. Input moves through pairingHandler as a chain of messages. The text watcher posts
 * the code after 200 ms, dispatchKeyCheck posts a success or failure, and success shows a waiting
 * dialog and calls handleScanResult. handleScanResult derives a device ID and then either forwards
 * it to PairingClickMeFragment, adds the device as a friend, or binds it through an HTTP request.
 * The handler is shared through HandlerHolder, and the cancelled flag lets the title bar's cancel
 * path drop pending results.
 */
package com.galberex.hp.fragment;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.galberex.hp.R;
import com.galberex.hp.activity.HappyPetMainActivity;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.event.HandlerHolder;
import com.galberex.hp.core.http.VolleyInterface;
import com.galberex.hp.core.http.VolleyRequest;
import com.galberex.hp.util.AppUtils;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.StringUtils;
import com.galberex.hp.util.ToastUtils;
import com.galberex.hp.view.FrameEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <ul>
 * 手动添加码Fragment
 * </ul>
 */
public class ManualCodeFragment extends BaseFragment {

    private static String TAG = "PairingTypeEntry";

    private View rootView;

    // 标题栏
    private ImageView leftButton;
    private ImageView rightButton;
    private PopupWindow popupWindow;
    private TextView errorText;
    private String userID = "";
    private FrameEditText et;
    /**
     * Set once a full-length code has been posted so the same completed input is not sent twice;
     * the watcher clears it on later text changes.
     */
    private boolean keyHasBeenSent = false;

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HappyPetMainActivity activity = (HappyPetMainActivity) getActivity();

        Logger.logDebug(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.manual_input_rqcode, container, false);
        bindViews();
        setupListeners();
        // Registers pairingHandler and resets cancelled, so each newly created view starts with
        // results enabled again.
        registerHandler();
        return rootView;
    }

    public void bindViews() {
        et = (FrameEditText) rootView.findViewById(R.id.pairing_type_entry);
        rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);
        rightButton.setVisibility(View.VISIBLE);
    }


    public void setupListeners() {
        TextView titleName;
        titleName = (TextView) rootView.findViewById(R.id.common_title_name);
        titleName.setText(R.string.string_entry_code);

        leftButton = (ImageView) rootView.findViewById(R.id.common_title_button_left);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("title", getResources().getString(R.string.message_dialog_system_alert));
                headerMap.put("content", getResources().getString(R.string.confirm_calcel_device_title));
                // 取消这个配对动作
                DialogHelper.showConfirmDialog(getActivity(), headerMap, true, new TimeoutCallback() {
                    @Override
                    public void onStatus(boolean isTimeout) {
                        // On true, cancelled is set before the pending messages are removed, so a
                        // result posted after the removal is still ignored in handleMessage.
                        if (isTimeout) {
                            if (pairingHandler != null) {
                                Logger.logDebug(TAG, "clearCurrentAction, pairingHandler messages");
                                cancelled = true; // 取消所有未处理的配对消息
                                pairingHandler.removeMessages(MSG_ENTRY_KEY_NOTIFICATION);
                                pairingHandler.removeMessages(MSG_CHECK_FAILURE);
                                pairingHandler.removeMessages(MSG_CHECK_SUCCESS);
                            }
                            AppConfig.getInstance().inPairing = false;
                            getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            getActivity().finish();
                        }
                    }
                });
            }
        });
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With a total length of 8, typing the eighth character posts the code and sets
                // the flag. Any other change clears the flag, including a second change while the
                // field is already full. Deleting one character and typing it again therefore
                // posts the code again, and clearing the field with setText("") also resets the
                // flag.
                if (s.length() == et.getFrameEditTextTotalLenght() && !keyHasBeenSent) {
                    keyHasBeenSent = true;
                    sendKeyDelayed(s.toString());
                } else {
                    keyHasBeenSent = false;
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

    private void sendKeyDelayed(String s) {
        // Hides the keyboard at once; the code itself is handled 200 ms later as
        // MSG_ENTRY_KEY_NOTIFICATION.
        AppUtils.hideKeyboard(getActivity());

        Message luncherMsg = pairingHandler.obtainMessage();
        luncherMsg.what = MSG_ENTRY_KEY_NOTIFICATION;
        luncherMsg.obj = s.toString();
        pairingHandler.sendMessageDelayed(luncherMsg, 200);
    }

    // -----------------------------------扫码添加设备逻辑处理[START]-----------------------------------
    private Handler pairingHandler = new Handler() {
        // Runs each step of the flow on the looper of the thread that created the fragment; obj
        // carries either the code or the error text.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_ENTRY_KEY_NOTIFICATION:
                    // obj is the typed code stored by sendKeyDelayed.
                    String key = msg.obj.toString();
                    dispatchKeyCheck(key);
                    break;
                case MSG_CHECK_FAILURE:
                    // Ignored once cancelled is set, so no error popup appears after the user has
                    // cancelled.
                    if (!cancelled) {
                        String errorMessage = msg.obj.toString();
                        handleError(errorMessage);
                    }
                    break;
                case MSG_CHECK_SUCCESS:
                    if (!cancelled) {
                        Logger.logError(TAG, "MSG_CHECK_SUCCESS");
                        // 显示等待对话框，超时后提示添加失败
                        AppUtils.hideKeyboard(getActivity());
                        // The dialog is given 10000 ms, and its onComplete posts MSG_LINK_ERROR,
                        // which shows the failure toast and clears the field. The success paths
                        // dismiss this dialog themselves.
                        DialogHelper.showDialogWithCallback(getActivity(), getActivity().getResources().getString(R.string.process_scan_result), new TimeoutCallback() {
                            @Override
                            public void onComplete() {
                                pairingHandler.sendEmptyMessage(MSG_LINK_ERROR);
                            }
                        }, 10000L);
                        String qrCodeResult = msg.obj.toString();
                        // Runs after the dialog is shown, so the dialog stays up while the device
                        // is forwarded, added or bound.
                        handleScanResult(qrCodeResult);
                    }
                    break;
                // This class never posts 946 itself; the handler reaches other code through the
                // HandlerHolder registration.
                case MSG_OR_OPEN_LOGIN_OK:
                    finishPairing();
                    break;
                case MSG_LINK_ERROR:
                    showAddFailed();
            }
        }
    };
    private static final int MSG_ENTRY_KEY_NOTIFICATION = 0; // 用户输入完成消息
    private static final int MSG_CHECK_FAILURE = 1; // 验证码错误
    private static final int MSG_CHECK_SUCCESS = 2; // 验证码正确，开始添加设备
    private static final int MSG_OR_OPEN_LOGIN_OK = 946; // 添加成功
    private static final int MSG_LINK_ERROR = 951; // 添加超时
    /**
     * Set by the cancel confirmation and cleared in registerHandler; only the check-failure and
     * check-success messages read it, not the login-ok or link-error messages.
     */
    private boolean cancelled;

    public void registerHandler() {
        cancelled = false;
        HandlerHolder.getInstance().setHandler(pairingHandler);
    }

    private void finishPairing() {
        // Closes the waiting dialog opened for MSG_CHECK_SUCCESS before the activity finishes.
        DialogHelper.dismissDialog();
        ToastUtils.showToast(getActivity().getString(R.string.pairing_add_friends_succeed));
        AppConfig.getInstance().audioEnabled = true;
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        getActivity().finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebug(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logDebug(TAG, "onPause");
        // Dismissing the dialog and clearing the field on pause means a returning user starts with
        // an empty code, and the empty text also clears keyHasBeenSent through the watcher.
        DialogHelper.dismissDialog();
        et.setText("");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logDebug(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logDebug(TAG, "onDestroy");
    }

    private void bindDevice(String deviceID) {
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", deviceID);
        // Posts the device ID to the setManage endpoint; only a statusCode of 0 finishes the flow.
        VolleyRequest.request("device?method=setManage", params, new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject response) {
                // optInt returns 0 when statusCode is missing or not a number, so such a response
                // is also treated as success. Any other code leaves the waiting dialog to end
                // through its callback.
                if (response.optInt("statusCode") == 0) {
                    DialogHelper.dismissDialog();
                    ToastUtils.showToast(getActivity().getString(R.string.binding_device_already_exists));
                    AppConfig.getInstance().audioEnabled = true;
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    getActivity().finish();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Errors are only logged; the failure is then reported by the waiting dialog's
                // callback.
                Logger.logThrowable(TAG, error);
            }
        });
    }

    private void showAddFailed() {
        DialogHelper.dismissDialog();
        ToastUtils.showToast(getActivity().getString(R.string.adding_device_fail));
        // The cleared field triggers the watcher, which resets keyHasBeenSent so a new full code
        // is posted again.
        et.setText("");
    }

    private boolean isValidKey(String key) {
        Logger.logDebug(TAG, "checkEntryKey,entryKey= " + key);
        // Returns true for every key, so dispatchKeyCheck posts MSG_CHECK_SUCCESS for every key.
        return true;
    }

    private void dispatchKeyCheck(String entryKey) {
        // Sent without delay; the handler processes it on a later pass of its queue.
        Message luncherMsg = pairingHandler.obtainMessage();
        if (!isValidKey(entryKey)) {
            String errorMessage = getResources().getString(R.string.error_entry_key);
            luncherMsg.what = MSG_CHECK_FAILURE;
            luncherMsg.obj = errorMessage;
        } else {
            luncherMsg.what = MSG_CHECK_SUCCESS;
            luncherMsg.obj = entryKey;
        }
        pairingHandler.sendMessage(luncherMsg);
    }

    private void handleError(String errorMessage) {
        et.setText("");
        AppUtils.hideKeyboard(getActivity());
        showErrorPopup(et, errorMessage);
    }

    /**
     * PopupWindow显示错误提示
     */

    private void showErrorPopup(View view, String str) {
        // The window is built once, sized from the field at that moment: a 600 by 100 pixel field
        // gives a 600 by 120 popup. After this, rootView holds the popup layout.
        if (popupWindow == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = layoutInflater.inflate(R.layout.popwindow_error, null);
            popupWindow = new PopupWindow(rootView, et.getWidth(), (int) (et.getHeight() * 1.2));
        }
        // Looked up in rootView, which holds the popup layout after the first call, so later calls
        // only change the text.
        errorText = (TextView) rootView.findViewById(R.id.mTxt_Show_error);
        errorText.setText(str);
        popupWindow.setFocusable(false);
        // PopupWindow needs a background drawable, even an empty one, for setOutsideTouchable to
        // dismiss it on touches outside.
        BitmapDrawable dw = new BitmapDrawable();
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(view, 0, 0);
    }

    /**
     * 由输入码得到设备ID，按来源继续配对、添加或绑定设备
     */
    private void handleScanResult(String qrCodeResult) {
        // The device ID is the code reversed plus a fixed suffix resource, so a code of "abc"
        // becomes "cba" followed by the suffix.
        String deviceID = StringUtils.reverse(qrCodeResult)
                + getActivity().getResources().getString(R.string.device_id_suffix);

        Bundle args = getArguments();
        if (args != null) {
            String action = args.getString("action");
            // The same action string that PairingIntroTwoFragment stores in the Bundle it passes
            // to QRCodeCaptureFragment.
            if ("addDevice".equals(action)) {
                // This branch keeps the ID's case; the two branches below lowercase it.
                String content = AppUtils.buildWifiApConfig(deviceID);
                // Closes the waiting dialog here, because the next screen replaces this one.
                DialogHelper.dismissDialog();
                PairingClickMeFragment pairingTypeEntry = new PairingClickMeFragment();
                Bundle bundle = new Bundle();
                bundle.putString("QRCodeContent", content);
                pairingTypeEntry.setArguments(bundle);

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
                ft.replace(R.id.fragment_container, pairingTypeEntry);
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
                return;
            }
        }
        // Offline devices are added as a friend, and online ones are bound through the HTTP
        // request.
        if (!OpenFireManager.isFriendOnline(deviceID)) {
            addDeviceDirectly(deviceID.toLowerCase());
        } else {
            bindDevice(deviceID.toLowerCase());
        }
    }

    /**
     * 直接添加设备，设备离线时
     */
    private void addDeviceDirectly(String deviceId) {
        OpenFireManager.addFriend(deviceId);
    }
    // -----------------------------------扫码添加设备逻辑处理[END]-----------------------------------

}
