/*
 * Shows the room screen's menu bar of feed, intercom and capture buttons for the device whose id
 * came in the host activity's intent, and turns presses into device commands, voice messages and
 * snapshots. Button listeners are attached only while the device is online: onCreateView picks the
 * set from the stored state, and a status broadcast, registered from onResume to onPause, swaps
 * them later. The host activity must implement StateCallback, which receives feed clicks and
 * captured picture paths. setIntercomController must be called before any intercom press, because
 * its audio switch, mic permission flag and locked flag are read and written here. Holding the
 * intercom records a voice message that is sent on release, while taps toggle live audio when
 * VideoAreaFragment.iceConnected is set.
 */
package com.galberex.hp.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.bean.FeedPetButtonHelper;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.core.callback.StateCallback;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.core.sync.AudioMessageManager;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtils;
import com.galberex.hp.view.IntercomPopupManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.org.mwebrtc.MyVideoRendererGui;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements click, long click and touch listening itself, so each handler switches on the view id
 * to tell the three buttons apart.
 */
public class RoomMenuFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

    private Activity activity;
    private Device device;


    private View menuView;
    private FeedPetButtonHelper feedPetHelper;
    public Button feedPetButton;
    private Button intercomButton;
    private Button captureButton;
    private IntercomPopupManager intercomDialog;

    private VideoAreaFragment intercomController;
    private StateCallback mainFunctionCallback;
    /**
     * Set once in onCreate. The status broadcast swaps listeners but leaves this flag as it is, so
     * refreshIntercomState still checks the startup value.
     */
    private boolean deviceOnline = false;

    /**
     * A status extra of 0 (also the default when the extra is missing) enables the buttons. Any
     * other value, such as 1, disables them.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galberex.action.changed_device_status".equals(intent.getAction())) {
                int status = intent.getIntExtra("status", 0);
                if (status == 0) {
                    enableMenuButtons();
                } else {
                    disableMenuButtons();
                }
            }

        }
    };
    /**
     * Id returned by AudioMessageManager.startRecording. The same id is passed when finishing and
     * when sending, so it has to stay unchanged until release.
     */
    private String intercomSession = null;

    /**
     * Must be set before the intercom is used or permissions are applied, since onClick,
     * onLongClick, onTouch and the intercom disable path all dereference it without a null check.
     */
    public void setIntercomController(VideoAreaFragment intercomController) {
        this.intercomController = intercomController;
    }

    @Override    public boolean handleBackPressed() {
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        // Looks the device up by the BaseFragment username and the deviceId extra. If it is not
        // found the activity is finished and deviceOnline keeps its default of false.
        device = DeviceManager.getInstance().findDevice(
                username, getActivity().getIntent().getStringExtra("deviceId"));
        if(device == null) {
            getActivity().finish();
        }else{
            // Only state 1 counts as online. Any other value starts the menu with its listeners
            // removed.
            deviceOnline = device.getDeviceState() == 1 ? true : false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails fast at attach time with a message naming the host, rather than later
            // at the first feed or capture callback.
            mainFunctionCallback = (StateCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement mMainFunctionCallBack");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause so broadcasts only change the buttons while
        // the fragment is resumed. The two calls must stay paired, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        activity.registerReceiver(statusReceiver,
                new IntentFilter("com.galberex.action.changed_device_status"));
    }

    @Override
    public void onPause() {
        activity.unregisterReceiver(statusReceiver);
        super.onPause();
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        menuView = inflater.inflate(R.layout.layout_menu_bar, container, false);

        intercomButton = (Button) menuView.findViewById(R.id.img_menu_intercom);
        feedPetButton = (Button) menuView.findViewById(R.id.img_menu_feedpet);
        captureButton = (Button) menuView.findViewById(R.id.img_menu_capture);

        // Must run after the three buttons are bound, since both helpers set listeners on them.
        if (deviceOnline) {
            enableMenuButtons();
        } else {
            disableMenuButtons();
        }

        return menuView;
    }

    /**
     * Removes listeners rather than disabling the views, so the buttons keep their normal look but
     * ignore taps, holds and releases.
     */
    private void disableMenuButtons() {
        feedPetButton.setOnClickListener(null);
        intercomButton.setOnLongClickListener(null);
        intercomButton.setOnTouchListener(null);
        captureButton.setOnClickListener(null);
    }

    /**
     * The intercom gets long press and touch but no click listener here. For example, version code
     * 14 feeds on a long press, while 15 feeds on a click.
     */
    private void enableMenuButtons() {
        intercomButton.setOnLongClickListener(this);
        intercomButton.setOnTouchListener(this);
        captureButton.setOnClickListener(this);

        // Older firmware feeds on a long press, newer firmware on a click
        if (device.getDeviceVersionCode() < 15)
            feedPetButton.setOnLongClickListener(this);
        else
            feedPetButton.setOnClickListener(this);
    }

    /**
     * Both branches restore the normal intercom look and hide its notice label. They differ only
     * in listeners: with no live connection a long press starts a recording, while during a
     * connection the long press is removed so a tap toggles audio. Listeners are set only when
     * deviceOnline was true at creation.
     */
    public void refreshIntercomState() {
        if (!VideoAreaFragment.iceConnected) {
            intercomButton.setEnabled(true);
            intercomButton.setTextColor(getResources().getColorStateList(R.color.selector_room_3btn_bg));
            intercomButton.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.selector_intercom));
            menuView.findViewById(R.id.textview_menu_intercom).setVisibility(View.GONE);

            if (deviceOnline) {
                intercomButton.setOnLongClickListener(this);
                intercomButton.setOnTouchListener(this);
                intercomButton.setOnClickListener(this);
            }
        } else {

            intercomButton.setEnabled(true);
            intercomButton.setTextColor(getResources().getColorStateList(R.color.selector_room_3btn_bg));
            intercomButton.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.selector_intercom));
            menuView.findViewById(R.id.textview_menu_intercom).setVisibility(View.GONE);

            if (deviceOnline) {
                intercomButton.setOnLongClickListener(null);
				intercomButton.setOnTouchListener(this);
                intercomButton.setOnClickListener(this);
            }

        }
    }


    /**
     * Posting to the main looper lets callers on any thread re-enable the view, and the change
     * runs after the message now being handled.
     */
    private void enableViewDelayed(final View view) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        });
    }


    /**
     * Works only with mounted external storage and a live connection. Otherwise it shows the
     * no-card dialog or a toast.
     */
    private void takePicture() {
        if (FileUploadUtil.isExternalStorageMounted()) {
            if (!VideoAreaFragment.iceConnected) {
                ToastUtils.showToast(getResources().getString(R.string.disallow_take_picture));
                return;
            }

            Uri uri = Uri.parse(FileUploadUtil.getAlbumPicUri() + "/" + device.getDeviceAlbumIcon());
            // Evicts the album icon's URI from Fresco's cache so that an image already cached for
            // that path is not shown in place of a new file.
            Fresco.getImagePipeline().evictFromCache(uri);

            // Stays disabled until either the 5000 ms dialog callback or the snapshot callback
            // re-enables it, which blocks a second capture while one is pending.
            captureButton.setEnabled(false);

            DialogHelper.showDialogWithCallback(
                    activity,
                    activity.getResources().getString(R.string.dialog_msg_take_picture),
                    new TimeoutCallback() {
                        @Override
                        public void onComplete() {
                            enableViewDelayed(captureButton);
                            ToastUtils.showToast(getResources().getString(R.string.room_take_picture_failure));
                        }
                    }, 5000);

            AudioMessageManager.playCameraClick();

            MyVideoRendererGui.takeSnapshot(
                    this.device,
                    new MyVideoRendererGui.SnapshotCallback() {
                        @Override
                        public void onSnapshotTaken(final String path) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The picture is passed on only if the dialog is still
                                    // showing, so a snapshot that arrives after the timeout
                                    // callback has run is dropped. The button is re-enabled in
                                    // either case.
                                    if(DialogHelper.isDialogShowing()) {
                                        DialogHelper.dismissDialog();
                                        showCapturedPicture(path);
                                    }
                                    enableViewDelayed(captureButton);
                                }
                            });
                        }
                    }
            );

            AccountManager.getInstance().reportUserOperation(4);
        } else {
            Map<String, String> messages = new HashMap();
            messages.put("title", getResources().getString(R.string.message_dialog_system_alert));
            messages.put("content", getResources().getString(R.string.message_dialog_unfind_sdcard));
            DialogHelper.showConfirmDialog(activity,
                    messages, false, null);
        }
    }

    /**
     * Only an existing file is handed to the host, first through onEvent with the path and then
     * through onKeyTestOver. A missing file gives the failure toast.
     */
    private void showCapturedPicture(String path) {
        if (new File(path).exists()) {
            mainFunctionCallback.onEvent(path);
            mainFunctionCallback.onKeyTestOver();
        } else {
            ToastUtils.showToast(getResources().getString(R.string.room_take_picture_failure));
        }
    }


    @Override
    public void onClick(View view) {


        // A feed click goes to the host's onSocketReady; this listener exists only for version 15
        // and up. An intercom click acts only during a live connection, flipping audio and the
        // pressed look together. Without a connection it does nothing.
        switch (view.getId()) {
            case R.id.img_menu_feedpet:
                mainFunctionCallback.onSocketReady();
                break;
            case R.id.img_menu_capture:
                takePicture();
                break;

            case R.id.img_menu_intercom:
                if (VideoAreaFragment.iceConnected && intercomController.isAudioEnabled()) {
                    intercomController.setAudioEnabled(false);
                    showIntercomNormal();
                } else if (VideoAreaFragment.iceConnected && !intercomController.isAudioEnabled()) {
                    intercomController.setAudioEnabled(true);
                    showIntercomPressed();
                }
                break;
        }
    }

    /**
     * Returning false leaves the long press unconsumed, so a click listener on the same button
     * also fires on release.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.img_menu_intercom:
                // The mic permission is checked first. Without it a dialog is shown and nothing is
                // recorded, even when no call is connected.
                if (!intercomController.hasMicPermission) {
                    showPermissionDialog(null,
                            activity.getString(R.string.message_dialog_mic_permission_denied));
                } else if (!VideoAreaFragment.iceConnected) {
                    startIntercom();
                }
                break;

            case R.id.img_menu_feedpet:
                // This is the feed path for firmware below 15. A JSONException is only logged, and
                // the command is still sent with whatever fields were put.
                JSONObject data = new JSONObject();
                try {
                    data.put("deviceIdentifer", device.getDeviceIdentifer());
                    data.put("forceFeeding", "0");
                } catch (JSONException e) {
                    Logger.logThrowable("RoomMenuFragment", e);
                }
                OpenFireManager.sendMessage(device.getDeviceId(),
                        DeviceCommandDispatcher.buildCommand((byte) 18, data));
                break;
        }
        return false;
    }

    /**
     * locked is set before recording starts, because onTouch only finishes and sends a recording
     * when locked is set and a recorder exists.
     */
    private void startIntercom() {
        intercomController.locked = true;
        intercomDialog = new IntercomPopupManager();
        intercomDialog.show(activity);
        intercomSession = AudioMessageManager.startRecording(activity, device.getDeviceId());
    }

    /**
     * Only ACTION_UP is handled. Returning false lets the long press and click detection of the
     * same gesture go on.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
                // Releasing the intercom button ends the recording and sends it
                if (view.getId() == R.id.img_menu_intercom) {
                    if (intercomController.locked &&
                            (AudioMessageManager.recorder != null)) {
                        // The message is sent only when the finish callback reports success, and
                        // it uses the same session id that startRecording returned.
                        AudioMessageManager.finishRecordingDelayed(
                                intercomSession, new TimeoutCallback() {
                                    @Override
                                    public void onStatus(boolean success) {
                                        if (!success) return;

                                        AudioMessageManager.sendVoiceMessage(intercomSession,
                                                device.getDeviceId());
                                        AccountManager.getInstance().reportUserOperation(1);
                                    }
                                });
                    }
                    // Runs right after the finish request rather than inside its callback, so the
                    // popup closes and locked clears at release, even when no recording was
                    // active.
                    stopIntercom();
                }
        }
        return false;
    }

    private void showIntercomPressed() {
        intercomButton.setBackgroundResource(R.drawable.btn_intercom_press);
        intercomButton.setTextColor(getResources().getColor(R.color.white));
    }

    private void showIntercomNormal() {
        intercomButton.setBackgroundResource(R.drawable.btn_intercom_normal);
        intercomButton.setTextColor(getResources().getColor(R.color.intercom_press_color));
    }

    /**
     * Only disables the view. The listeners and look stay as they are, unlike
     * disableIntercomForPermission.
     */
    public void disableIntercomButton() {
        intercomButton.setEnabled(false);
    }

    /**
     * A new helper is made on each call, and it drives the feed button's display from the given
     * progress.
     */
    public void showFeedPetProgress(int progress) {
        feedPetHelper = new FeedPetButtonHelper(device);
        feedPetHelper.start(feedPetButton, progress);
    }

    /**
     * The popup is dismissed only if it exists and is showing. locked is cleared either way.
     */
    private void stopIntercom() {
        if(intercomDialog != null && intercomDialog.isShowing())
            intercomDialog.dismiss();
        intercomController.locked = false;
    }

    /**
     * The isAdded guard keeps calls that arrive while the fragment is detached from touching
     * resources. A device lacking call permission or open status loses the intercom, otherwise the
     * normal intercom state is restored.
     */
    public void updateEnabledState() {
        if (isAdded()) {
            if(!device.getCallPermission() || !device.getOpenStatus()) {
                disableIntercomForPermission();
            }else{
                refreshIntercomState();
            }
        }
    }

    /**
     * Guarded by isAdded like updateEnabledState, so calls made while the fragment is detached are
     * ignored.
     */
    public void setIntercomLabel(String label) {
        if (isAdded()) {
            intercomButton.setText(label);
        }
    }

    /**
     * Each permission disable marks its button unavailable: disabled, grey text, a no-permission
     * background and a visible notice label. enableFeedPet and enableCapture undo exactly these
     * four changes.
     */
    public void disableCaptureForPermission() {
        captureButton.setEnabled(false);
        captureButton.setTextColor(getResources().getColor(R.color.diable_func_text_color));
        captureButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.none_take_picture_permission));
        menuView.findViewById(R.id.textview_menu_capture).setVisibility(View.VISIBLE);
    }

    public void disableFeedPetForPermission() {
        feedPetButton.setEnabled(false);
        feedPetButton.setTextColor(getResources().getColor(R.color.diable_func_text_color));
        feedPetButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.none_feed_permission));
        menuView.findViewById(R.id.textview_menu_feedpet).setVisibility(View.VISIBLE);
    }

    /**
     * Live audio is muted first if a call is connected. Then any recording in progress is finished
     * with a callback that overrides nothing, so unlike a release no sendVoiceMessage follows, and
     * the popup is closed.
     */
    public void disableIntercomForPermission() {
        if (VideoAreaFragment.iceConnected) {
            intercomController.setAudioEnabled(false);
        }
        intercomButton.setEnabled(false);
        intercomButton.setTextColor(getResources().getColor(R.color.diable_func_text_color));
        intercomButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.none_intercom_permission));
        menuView.findViewById(R.id.textview_menu_intercom).setVisibility(View.VISIBLE);

        if (intercomController.locked && (AudioMessageManager.recorder != null)) {
            AudioMessageManager.finishRecordingDelayed(intercomSession, new TimeoutCallback() {
            });
        }
        stopIntercom();
    }

    public void enableFeedPet() {
        feedPetButton.setEnabled(true);
        feedPetButton.setTextColor(getResources().getColor(R.color.white));
        feedPetButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_feedpet));
        menuView.findViewById(R.id.textview_menu_feedpet).setVisibility(View.GONE);
    }

    public void enableCapture() {
        captureButton.setEnabled(true);
        captureButton.setTextColor(getResources().getColorStateList(R.color.selector_room_3btn_bg));
        captureButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_capture));
        menuView.findViewById(R.id.textview_menu_capture).setVisibility(View.GONE);
    }

    /**
     * Whatever the user confirms, the given callback's onComplete runs. A null callback, as passed
     * from onLongClick, just shows the dialog.
     */
    public void showPermissionDialog(final TimeoutCallback callback, String message) {
        Map<String, String> messages = new HashMap();
        messages.put("title", activity.getString(R.string.message_dialog_access_permission));
        messages.put("content", message);
        DialogHelper.showConfirmDialog(activity, messages,
                false, new TimeoutCallback() {
                    @Override
                    public void onStatus(boolean confirm) {
                        if (callback != null)
                            callback.onComplete();
                    }
                });
    }

}
