/*
 * Drives the final pairing step, which links a device to the account, and shows it as two step
 * rows with spinner and check icons. After the views are set up, a delayed message on
 * messageHandler starts the step: step 1 spins while a Volley request marks the pending device as
 * managed, and the reply comes back through the same handler. Success completes both steps and
 * closes the activity with the pairing flags reset, while an error replaces this page with
 * ConnectFailFragment. The title bar's right button lets the user cancel after a confirm dialog.
 */
package com.galberex.hp.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.constant.MessageKeys;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.core.http.VolleyInterface;
import com.galberex.hp.core.http.VolleyRequest;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.view.SpannerImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddDeviceFragment extends BaseFragment {
    private View rootView;
    private ImageView leftButton;
    private ImageView rightButton;
    private TextView titleName;

    private SpannerImageView step1Check;
    private TextView step1Text;

    private SpannerImageView step2Check;
    private TextView step2Text;

    /**
     * State values taken by setStep1State and setStep2State: 0 hides the icon, 1 shows the spinner
     * and 2 shows the check. uncheckedState and pendingState share 0, and checkingState and
     * checkedState share 1.
     */
    private final int uncheckedState = 0;
    private final int checkingState = 1;
    private final int pendingState = 0;
    private final int checkedState = 1;
    private final int doneState = 2;

    /**
     * Created with the fragment, so it runs on the looper of the thread that built it. The delayed
     * start and both network replies are routed through it: what 0 carries a start or success key,
     * and what 1 carries the failure key.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // A message that comes after the page has closed, such as the delayed start or a late
            // reply, has no views or activity left to update.
            if (!isAdded()) return;
            String status = (String)msg.obj;
            Logger.logDebug("AddDeviceToAccountActivity", "handleMessage, msg.what =" +
                    msg.what);
            switch (msg.what) {
                case 0:
                    // The start key only comes from scheduleStart, so the request is sent once for
                    // each onCreateView call.
                    if(status.equals(MessageKeys.ADDING_DEVICE_START)){
                        setStep1State(1);
                        setManageDevice();
                    }
                    else if(status.equals(MessageKeys.ADDING_DEVICE_SUCCESS)){
                        setStep1State(2);
                        setStep2State(1);
                        // Step 2 passes through the spinner state and on to complete in the same
                        // pass, so only the check is drawn.
                        setStep2State(2);
                        // msg.what is 0 here, so handleResult takes its success branch.
                        handleResult(msg);
                    }
                    break;
                case 1:
                    // Only the error callback posts what 1, and it carries the failure key.
                    handleResult(msg);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean handleBackPressed(){
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void scheduleStart() {
        Message msg = messageHandler.obtainMessage();
        msg.obj = MessageKeys.ADDING_DEVICE_START;
        msg.what = 0;
        // The handler moves step 1 on and sends the request one second after the view is created.
        messageHandler.sendMessageDelayed(msg, 1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pairing_add_device_to_account, container, false);
        // Order matters: the title bar and step rows must exist before the delayed start message
        // tries to update them.
        onViewsReady();
        onPostInit();
        onStartPairing();
        return rootView;
    }

    private void startPairingSteps(){
        initTitleBar();
        initStepViews();
        // Step 1's spinner shows at once, and the start message sets the same state again a second
        // later.
        setStep1State(checkingState);
    }

    private void initTitleBar() {
        titleName = (TextView) rootView.findViewById(R.id.common_title_name);
        titleName.setText(R.string.menu_add_dev);

        leftButton = (ImageView) rootView.findViewById(R.id.common_title_button_left);
        // The left button is hidden, so cancelling is only possible through the right button and
        // its confirm dialog.
        leftButton.setVisibility(View.GONE);

        rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> contents = new HashMap<String, String>();
                contents.put("title", getResources().getString(R.string.message_dialog_system_alert));
                contents.put("content", getResources().getString(R.string.confirm_calcel_device_title));

                // exitPairing runs only when the dialog reports a confirm.
                DialogHelper.showConfirmDialog(getActivity(), contents, true, new TimeoutCallback() {
                    @Override
                    public void onStatus(boolean confirmState) {
                        if(confirmState) exitPairing();
                    }});
            }
        });
    }

    private void exitPairing() {
        // Clears muted and ends pairing in the application object before the activity finishes.
        AppConfig.getInstance().muted = false;
        O2obApplication.getInstance().finishPairing();
        getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        getActivity().finish();
    }

    private void initStepViews() {
        // Both step rows use the same inner layout ids, so each lookup is scoped to its own row.
        LinearLayout step1 = (LinearLayout) rootView.findViewById(R.id.pairing_add_device_connect_step1);
        step1Check = (SpannerImageView) step1.findViewById(R.id.pairing_step_checked);
        step1Text = (TextView) step1.findViewById(R.id.pairing_step_text);
        step1Text.setText(R.string.add_device_to_account_going);

        LinearLayout step2 = (LinearLayout) rootView.findViewById(R.id.pairing_add_device_connect_step2);
        step2Check = (SpannerImageView) step2.findViewById(R.id.pairing_step_checked);
        step2Text = (TextView) step2.findViewById(R.id.pairing_step_text);
        step2Text.setText(R.string.add_device_to_account_complete);
    }

    private void setStep1State(int state){
        Resources res = getResources();
        // Values other than 0, 1 or 2 leave the row unchanged. The text is faded grey while the
        // icon is hidden or spinning and turns dark grey once the step is complete.
        if(state == 0){
            step1Check.hide();
            step1Text.setTextColor(res.getColor(R.color.transparent_dark_grey));
        }
        else if(state == 1){
            step1Check.showSpinner();
            step1Text.setTextColor(res.getColor(R.color.transparent_dark_grey));
        }
        else if(state == 2){
            step1Check.showComplete();
            step1Text.setTextColor(res.getColor(R.color.dark_grey));
        }

    }

    private void setStep2State(int state){
        Resources res = getResources();
        if(state == 0){
            step2Check.hide();
            step2Text.setTextColor(res.getColor(R.color.transparent_dark_grey));
        }
        else if(state == 1){
            step2Check.showSpinner();
            step2Text.setTextColor(res.getColor(R.color.transparent_dark_grey));
        }
        else if(state == 2){
            step2Check.showComplete();
            step2Text.setTextColor(res.getColor(R.color.dark_grey));
        }
    }

    public void setManageDevice(){
        Map<String, String> params = new HashMap<String, String>();
        // The device id is read from AppConfig.pendingMessage when the request is sent.
        params.put("deviceId", AppConfig.getInstance().pendingMessage);
        final String request = "device?method=setManage";
        VolleyRequest.request(request, params, new VolleyInterface() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            // Any reply that reaches onSuccess counts as success; the body is only
                            // logged.
                            Logger.logError("AddDeviceToAccountActivity", result.toString());
                            Message msg = messageHandler.obtainMessage();
                            msg.obj = MessageKeys.ADDING_DEVICE_SUCCESS;
                            msg.what = 0;
                            messageHandler.sendMessage(msg);
                        }catch (Exception e) {
                            Logger.logThrowable("AddDeviceToAccountActivity", e);
                        }
                    }

                    @Override
                    public void onError(VolleyError e) {
                        Logger.logThrowable("AddDeviceToAccountActivity", e);
                        // Failures go back to the handler as what 1, so the page replacement
                        // happens on the handler's thread.
                        messageHandler.obtainMessage(1, MessageKeys.ADDING_DEVICE_FAIL).sendToTarget();
                    }
                }
        );
    }

    private void handleResult(Message msg) {
        // Pairing is ended in the application object on both outcomes, before either branch runs.
        O2obApplication.getInstance().finishPairing();

        String status = msg.obj.toString();

        if (msg.what == 0) {
            // On success, the update prompts are reset and the flags are set to muted off,
            // autoReconnect on and audio on, and then the activity closes with a slide-left
            // transition.
            AccountManager.getInstance().clearNoShowUpdatePrompts();
            AppConfig.getInstance().muted = false;
            AppConfig.getInstance().autoReconnect = true;
            AppConfig.getInstance().audioEnabled = true;
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            getActivity().finish();
        }
        if (msg.what == 1) {
            ConnectFailFragment newFragment = new ConnectFailFragment();
            // The fragment's own argument bundle is reused and extended, so ConnectFailFragment
            // gets everything passed to this page plus CONNECT_FAIL_ITEM.
            Bundle bundle = getArguments();
            bundle.putString(MessageKeys.CONNECT_FAIL_ITEM, MessageKeys.ADDING_DEVICE_FAIL);
            newFragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
            fragmentTransaction.replace(R.id.fragment_container, newFragment);
            fragmentTransaction.addToBackStack(null);
            // commitAllowingStateLoss lets the replacement go through even when the reply arrives
            // after the activity's state was saved, where a plain commit would throw.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Hooks called in order from onCreateView; onPostInit does nothing here.
     */
    public void onViewsReady(){
        startPairingSteps();
    }

    public void onPostInit(){}

    public void onStartPairing(){
        scheduleStart();
    }
}
