/*
 * Runs one device's sensor settings page: status LED and weight sensor switches, the remaining
 * food reading and a weight calibration button. onCreateView reads the Device from the intent,
 * binds views, registers a broadcast receiver and sends a status request, then places its handler
 * in the shared HandlerHolder. Handler messages 1005 and 1006 reload the device from DeviceManager
 * and repaint. Broadcasts update the switches and food reading directly and switch the controls
 * with online status. Flipping a switch sends a command with status 1 or 0. Listeners are detached
 * whenever code sets checked state, so repaints are not sent back to the device.
 */
package com.galberex.hp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.event.HandlerHolder;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SensorSettingFragment extends BaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private final String logTag = "SensorSettingFragment";

    private TextView leftFoodView;
    private CheckBox statusLedCheckBox;
    private CheckBox weightSensorCheckBox;
    private Button adjustWeightButton;
    private View rootView;
    private View backButton;
    private TextView titleView;
    private Device device;
    private boolean deviceOnline;


    /**
     * Message 1005 only repaints. Message 1006 first shows the calibration result held in arg1,
     * then repaints.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1005:
                    refreshSensorSettings();
                    break;
                case 1006:
                    showAdjustResult(msg.arg1);
                    refreshSensorSettings();
                    break;
            }
        }
    };

    /**
     * Status 0 means success. Any other value, for example 1 or -1, shows the failure toast.
     */
    private void showAdjustResult(int status) {
        if(status == 0){
            ToastUtils.showToast(context.getResources().getString(R.string.silding_adjusting_success));
        }else{
            ToastUtils.showToast(context.getResources().getString(R.string.silding_adjusting_failure));
        }
    }

    private void refreshSensorSettings() {
        rootView.findViewById(R.id.sensor_setting_layout).setVisibility(View.VISIBLE);
        // Re-reads the device from DeviceManager by username and the deviceId extra, unlike
        // onCreateView, which uses the serialized device extra.
        device = DeviceManager.getInstance().findDevice(username, getActivity().getIntent().getStringExtra("deviceId"));
        // Detaching listeners before setChecked keeps these updates from firing onCheckedChanged
        // and sending commands. enableSensorControls re-attaches them at the end.
        disableSensorControls();
        if (device.getWeightSensorStatus() == 1) {
            weightSensorCheckBox.setChecked(true);
        }else{
            weightSensorCheckBox.setChecked(false);
        }

        if (device.getIndicateLightStatus() == 1) {
            statusLedCheckBox.setChecked(true);
        }else{
            statusLedCheckBox.setChecked(false);
        }

        float leftfood = device.getLeftFood();
        // A value of -1 shows "0.1g" and asks for calibration. Other values are truncated to whole
        // grams, so 23.8 shows as "23g".
        if(leftfood==-1){
            leftFoodView.setText(0.1f + "g");
            ToastUtils.showToastMessage(getResources().getString(R.string.please_calibration));
        }else{
            leftFoodView.setText((int)leftfood+"g");
        }

        enableSensorControls();
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.layout_sensor_setting, container,
                false);
        device = (Device) getActivity().getIntent().getSerializableExtra("device");
        // Only device state 1 counts as online, and that decides whether setupListeners enables
        // the switches.
        deviceOnline = device.getDeviceState()==1;
        // bindViews must run before setupListeners, the receiver and the request, since those all
        // use the bound views.
        bindViews();
        setupListeners();
        registerStatusReceiver();
        requestSensorStatus();
        return rootView;
    }

    private void registerStatusReceiver() {
        IntentFilter accountFilter = new IntentFilter();
        accountFilter.addAction("com.galberex.hp.action.update_weight_sensor_status");
        accountFilter.addAction("com.galberex.hp.action.update_status_led_status");
        accountFilter.addAction("com.galberex.action.changed_device_status");
        getActivity().registerReceiver(statusReceiver, accountFilter);
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Missing extras default to 1, so an intent without them turns both switches on and
            // shows "1g". Listeners are detached around setChecked so the update is not sent back.
            // A sensor status of 0 hides the control panel, any other value shows it.
            if ("com.galberex.hp.action.update_weight_sensor_status".equals(intent.getAction())) {
                int statusLedStatus = intent.getIntExtra("indicateLightStatus", 1);
                int weightSensorStatus = intent.getIntExtra("weightSensorStatus", 1);
                int leftFood = intent.getIntExtra("LeftFood",1);
                statusLedCheckBox.setOnCheckedChangeListener(null);
                weightSensorCheckBox.setOnCheckedChangeListener(null);
                statusLedCheckBox.setChecked(statusLedStatus == 1);
                weightSensorCheckBox.setChecked(weightSensorStatus == 1);
                statusLedCheckBox.setOnCheckedChangeListener(SensorSettingFragment.this);
                weightSensorCheckBox.setOnCheckedChangeListener(SensorSettingFragment.this);
                if(leftFood==-1){
                    leftFoodView.setText(0.1f+"g");
                    ToastUtils.showToastMessage(getResources().getString(R.string.please_calibration));
                }else{
                    leftFoodView.setText(leftFood+"g");
                }
                if (weightSensorStatus == 0) hideControlView();
                else showControlView();
            } else if ("com.galberex.hp.action.update_status_led_status".equals(intent.getAction())) {

                int statusLedStatus = intent.getIntExtra("indicateLightStatus", 1);

                statusLedCheckBox.setOnCheckedChangeListener(null);
                statusLedCheckBox.setChecked(statusLedStatus == 1);
                statusLedCheckBox.setOnCheckedChangeListener(SensorSettingFragment.this);


            } else if ("com.galberex.action.changed_device_status".equals(intent.getAction())) {

                // A missing status extra defaults to 0 and enables the controls. Any nonzero value
                // disables them.
                int status = intent.getIntExtra("status", 0);

                if (status == 0) {
                    enableSensorControls();
                } else {
                    disableSensorControls();
                }
            }
        }
    };

    /**
     * Visibility is set to GONE before the fade-out starts, so the fade plays on a view that is
     * already gone.
     */
    private void hideControlView() {
        rootView.findViewById(R.id.layout_control_view).setVisibility(View.GONE);
        Animation exitAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.fade_out);
        rootView.findViewById(R.id.layout_control_view).startAnimation(exitAnim);
    }

    private void showControlView() {
        rootView.findViewById(R.id.layout_control_view).setVisibility(View.VISIBLE);
        Animation enterAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.fade_in);
        rootView.findViewById(R.id.layout_control_view).startAnimation(enterAnim);
    }

    /**
     * The back button finishes the activity with a slide-right transition. The calibration button
     * only opens a confirmation.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_title_button_left:
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.push_right_in,
                        R.anim.push_right_out);
                break;
            case R.id.mBtn_adjusting_weight:
                confirmWeightAdjust();
                break;
        }
    }

    /**
     * Command 51 with an empty payload is sent only when the user confirms. A cancel sends
     * nothing.
     */
    private void confirmWeightAdjust() {
        Map<String, String> messages = new HashMap();
        messages.put("title", getResources().getString(R.string.message_dialog_system_alert));
        messages.put("content", getResources().getString(R.string.message_dialog_adjusting_food));
        DialogHelper.showConfirmDialog(activity, messages, true, new TimeoutCallback() {
            @Override
            public void onStatus(boolean confirm) {
                if(confirm){
                    OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 51, ""));
                }
            }
        });
    }

    /**
     * Disables both switches and detaches their listeners. The calibration button's listener is
     * left as it is.
     */
    private void disableSensorControls() {
        statusLedCheckBox.setEnabled(false);
        weightSensorCheckBox.setEnabled(false);
        statusLedCheckBox.setOnCheckedChangeListener(null);
        weightSensorCheckBox.setOnCheckedChangeListener(null);
    }

    /**
     * This is the only place the calibration button gets its listener, so the button does nothing
     * until this has run at least once.
     */
    private void enableSensorControls() {
        statusLedCheckBox.setEnabled(true);
        weightSensorCheckBox.setEnabled(true);
        statusLedCheckBox.setOnCheckedChangeListener(this);
        weightSensorCheckBox.setOnCheckedChangeListener(this);
        adjustWeightButton.setOnClickListener(this);
    }

    /**
     * The initial checked states are set before any listener is attached, so they send nothing.
     * The control panel starts hidden when the weight sensor status is 0.
     */
    public void bindViews() {
        backButton = rootView.findViewById(R.id.common_title_button_left);
        titleView = (TextView) rootView.findViewById(R.id.common_title_name);
        leftFoodView = (TextView) rootView.findViewById(R.id.mTxt_left_food);
        adjustWeightButton = (Button) rootView.findViewById(R.id.mBtn_adjusting_weight);
        statusLedCheckBox = (CheckBox) rootView.findViewById(R.id.mChe_status_led_control);
        weightSensorCheckBox = (CheckBox) rootView.findViewById(R.id.mChe_weight_sensor_control);
        statusLedCheckBox.setChecked(device.getIndicateLightStatus()==1);
        weightSensorCheckBox.setChecked(device.getWeightSensorStatus()==1);
        titleView.setText(getResources().getString(R.string.silding_menu_sensor));
        if (device.getWeightSensorStatus() == 0) {
            rootView.findViewById(R.id.layout_control_view).setVisibility(View.GONE);
        }
    }

    /**
     * The back button works whether or not the device is online. The switches follow deviceOnline.
     */
    public void setupListeners() {
        backButton.setOnClickListener(this);
        if(deviceOnline){
            enableSensorControls();
        }else {
            disableSensorControls();
        }
    }

    /**
     * Re-reads the device from the intent, sends command 50 with an empty payload and then
     * installs this handler in the shared HandlerHolder.
     */
    public void requestSensorStatus() {
        device = (Device) getActivity().getIntent().getSerializableExtra("device");
        OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 50, ""));
        HandlerHolder.getInstance().setHandler(handler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver was registered on the activity in onCreateView, so it is removed from that
        // same activity here.
        if (statusReceiver != null) getActivity().unregisterReceiver(statusReceiver);
        // Replies that come later must not reach this handler; another screen's handler stays.
        if (HandlerHolder.getInstance().getHandler() == handler) HandlerHolder.getInstance().clearHandler();
    }


    /**
     * Fires only while listeners are attached. Checked sends status 1 and unchecked sends 0, with
     * command 12 for the LED and command 9 for the weight sensor. Any exception is logged and
     * nothing is sent.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        JSONObject data;
        switch (compoundButton.getId()) {
            case R.id.mChe_status_led_control:
                try {
                    data = new JSONObject();
                    if (checked) data.put("status", 1);
                    else data.put("status", 0);
                    OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 12, data));
                } catch (Exception e) {
                    Logger.logThrowable(logTag, e);
                }
                break;
            case R.id.mChe_weight_sensor_control:
                try {
                    data = new JSONObject();
                    if (checked) data.put("status", 1);
                    else data.put("status", 0);
                    OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 9, data));
                } catch (Exception e) {
                    Logger.logThrowable(logTag, e);
                }
                break;
        }

    }

}
