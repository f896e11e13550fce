/*
 * Runs a camera QR-code scanner that pairs a scanned device with the user's account. onResume sets
 * up the scanner, then opens the camera once a preview surface exists, either at once or from
 * surfaceCreated. openCamera maps the on-screen crop frame into camera-resolution coordinates and
 * creates the CaptureActivityHandler. Decoded text comes back through handleDecode, which beeps,
 * vibrates and restarts the preview. It then either passes the text to a pairing fragment or
 * parses it as JSON and sends setManage requests whose success finishes the activity. onPause
 * closes the camera, and hasSurface, the crop fields and captureHandler carry state between these
 * callbacks.
 */
package com.galberex.hp.fragment;

import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.galberex.hp.R;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.connection.XmppConnecManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.device.AppPreferences;
import com.galberex.hp.core.event.HandlerHolder;
import com.galberex.hp.core.http.VolleyInterface;
import com.galberex.hp.core.http.VolleyRequest;
import com.galberex.hp.util.ArrayUtils;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtils;
import com.zbar.lib.camera.CameraManager;
import com.zbar.lib.decode.CaptureActivityHandler;
import com.zbar.lib.decode.InactivityTimer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements SurfaceHolder.Callback so the camera opens only after the preview SurfaceView has a
 * surface.
 */
public class QRCodeCaptureFragment extends BaseFragment implements Callback {
    private static final String TAG = "QRCodeCaptureFragment";

    /**
     * Recreated on every resume by initScanner, notified on each decode and shut down in
     * onDestroy.
     */
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    /**
     * Set only after openDriver succeeds, so it stays null until the first successful open;
     * handleDecode sends restart_preview to it.
     */
    private CaptureActivityHandler captureHandler;
    /**
     * True between surfaceCreated and surfaceDestroyed, which lets onResume open the camera
     * directly when the surface outlived the pause.
     */
    private boolean hasSurface;
    /**
     * Recomputed on every resume from the ringer mode.
     */
    private boolean playBeep;
    private boolean vibrate;
    private ImageView scanLine;

    /**
     * 扫描区域左边界
     */
    private int cropLeft = 0;

    /**
     * 扫描区域上边界
     */
    private int cropTop = 0;

    /**
     * 扫描框宽、高
     */
    private int previewWidth = 0;
    /**
     * These four crop values are in camera-resolution pixels, not view pixels, and are filled in
     * by openCamera and read through the public getters.
     */
    private int previewHeight = 0;

    private FrameLayout captureContainer = null;
    private RelativeLayout cropLayout = null;

    /**
     * This class only ever sets it to true, after the driver has opened and the crop values are
     * stored.
     */
    private boolean cameraOpened = false;

    /**
     * Registered with the shared HandlerHolder in onCreateView. Message 946 completes pairing
     * through completeBinding(null), which skips the server request and goes straight to the
     * success path.
     */
    private Handler uiHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case 946:
                completeBinding(null);
                break;
            }

        }
    };

    public boolean getCameraOpened() {
        return cameraOpened;
    }

    public void setCameraOpened(boolean opened) {
        cameraOpened = opened;
    }

    public int getCropLeft() {
        return cropLeft;
    }

    public void setCropLeft(int value) {
        cropLeft = value;
    }

    public int getCropTop() {
        return cropTop;
    }

    public void setCropTop(int value) {
        cropTop = value;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public void setPreviewWidth(int value) {
        previewWidth = value;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public void setPreviewHeight(int value) {
        previewHeight = value;
    }

    /**
     * Runs on every resume. CameraManager.init must come before openCamera calls
     * CameraManager.get().
     */
    private void initScanner() {
        // 注册二维码扫描相机
        CameraManager.init(context);

        inactivityTimer = new InactivityTimer(getActivity());

        // 设置扫描线动画
        if (scanLine != null) {
            scanLine.clearAnimation();
        }
        // Moves the scan line vertically from the top of its parent to 90% of the parent's height,
        // with no horizontal movement.
        TranslateAnimation mAnimation = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE,
                0f, TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.9f);
        mAnimation.setDuration(2000);
        // A repeat count of -1 is Animation.INFINITE, so the 2000 ms sweep restarts from the top
        // forever at constant speed.
        mAnimation.setRepeatCount(-1);
        mAnimation.setFillAfter(false);
        mAnimation.setRepeatMode(Animation.RESTART);
        mAnimation.setInterpolator(new LinearInterpolator());
        scanLine.setAnimation(mAnimation);
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without attaching, as the fragment manager adds the returned view itself.
        rootView = inflater.inflate(R.layout.scan_qrcode_layout, container,
                false);

        // A new view has a new SurfaceView whose surface does not exist yet.
        hasSurface = false;

        initViews();

        initListeners();

        registerUiHandler();

        return rootView;
    }

    @Override
    public boolean handleBackPressed() {
        // Always returns false; the back press is not handled here.
        return false;
    }

    /**
     * Must run before initListeners, which dereferences bindButton and titleLeftButton.
     */
    public void initViews() {
        captureContainer = (FrameLayout) rootView
                .findViewById(R.id.capture_containter);
        cropLayout = (RelativeLayout) rootView
                .findViewById(R.id.capture_crop_layout);
        scanLine = (ImageView) rootView.findViewById(R.id.capture_scan_line);

        // 手工输入
        bindButton = (ImageView) rootView
                .findViewById(R.id.pairing_happnisscode_binding);

        TextView TitleName = (TextView) rootView
                .findViewById(R.id.common_title_name);
        TitleName.setText(R.string.string_scan_code);

        titleLeftButton = (ImageView) rootView
                .findViewById(R.id.common_title_button_left);
        titleLeftButton.setVisibility(View.VISIBLE);

    }

    private ImageView bindButton, titleLeftButton, titleRightButton;

    public void initListeners() {
        // Manual entry gets the same arguments Bundle instance and is put on the back stack, so
        // back returns to this scanner.
        bindButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Add device manually
                ManualCodeFragment manualFragment = new ManualCodeFragment();
                Bundle bundle = getArguments();
                manualFragment.setArguments(bundle);
                FragmentTransaction fTransaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                fTransaction.setCustomAnimations(R.anim.push_left_in,
                        R.anim.push_left_out, R.anim.push_right_in,
                        R.anim.push_right_out);
                fTransaction.replace(R.id.fragment_container, manualFragment);
                fTransaction.addToBackStack(null);
                // Allows the commit even after the activity state has been saved, at the cost that
                // the transaction may be lost if state is restored.
                fTransaction.commitAllowingStateLoss();
            }
        });

        titleLeftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Pops an earlier fragment if there is one; only with nothing to pop does it
                // finish the activity, sliding out to the right.
                if (!getActivity().getSupportFragmentManager()
                        .popBackStackImmediate()) {
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.push_right_in,
                            R.anim.push_right_out);
                }
            }
        });

        // 退出配置
        titleRightButton = (ImageView) rootView
                .findViewById(R.id.common_title_button_right);
        titleRightButton.setVisibility(View.VISIBLE);
        titleRightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("title",
                        getResources().getString(R.string.message_dialog_system_alert));
                map.put("content",
                        getResources().getString(R.string.confirm_calcel_device_title));
                // Only when the dialog reports true does it clear AppConfig's muted flag and leave
                // the activity.
                DialogHelper.showConfirmDialog(getActivity(), map, true,
                        new TimeoutCallback() {
                            @Override
                            public void onStatus(boolean timeout) {
                                if (timeout) {
                                    AppConfig.getInstance().muted = false;
                                    getActivity().finish();
                                    getActivity()
                                            .overridePendingTransition(
                                                    R.anim.push_right_in,
                                                    R.anim.push_right_out);
                                }
                            }
                        });
            }
        });
    }

    public void registerUiHandler() {
        HandlerHolder.getInstance().setHandler(uiHandler);
    }

    /**
     * initScanner must run first so CameraManager is initialised before openCamera uses it.
     */
    @Override
    public void onResume() {
        super.onResume();

        initScanner();

        SurfaceView surfaceView = (SurfaceView) rootView
                .findViewById(R.id.capture_preview);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // If the surface survived the pause, the camera reopens now; otherwise surfaceCreated
        // opens it later.
        if (hasSurface) {
            openCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            // Push buffers were required for camera preview surfaces on old Android versions and
            // are ignored on newer ones.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        playBeep = true;
        AudioManager audioService = (AudioManager) getActivity()
                .getSystemService(getActivity().AUDIO_SERVICE);
        // A silent or vibrate ringer mode suppresses the beep; vibration stays on.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        // Creates the player only once, on the first resume where beeping is allowed.
        initBeepPlayer();
        vibrate = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    /**
     * Quits the capture handler synchronously before closing the camera driver. Used on pause and
     * before JSON processing in handleDecode.
     */
    private void releaseCamera() {
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
        }
        // 释放摄像头
        if (scanLine != null) {
            scanLine.clearAnimation();
            scanLine.setVisibility(View.GONE);
        }
        CameraManager.get().closeDriver();
    }

    /**
     * The try keeps a failure, such as inactivityTimer still being null if the fragment was never
     * resumed, from skipping super.onDestroy.
     */
    @Override
    public void onDestroy() {
        try {
            inactivityTimer.shutdown();
            captureHandler = null;
        } catch (Exception ex) {
            Logger.logThrowable(TAG, ex);
        }

        super.onDestroy();
    }

    /**
     * 处理扫描结果
     * 
     * @param result
     */
    public void handleDecode(String result) {
        // Feedback and the preview restart happen before validation, so an invalid result just
        // lets scanning continue.
        inactivityTimer.onActivity();
        playBeepAndVibrate();
        captureHandler.sendEmptyMessage(R.id.restart_preview);

        Logger.logDebug(TAG, "handleDecode: " + result);

        if (ArrayUtils.isValid(result)) {
            Bundle bundle = getArguments();
            // With action "addDevice" the raw text is stored under "QRCodeContent" in the same
            // arguments Bundle and handed to the pairing fragment. The camera is closed by this
            // fragment's onPause once it is replaced.
            if (bundle != null && "addDevice".equals(bundle.getString("action"))) {
                PairingClickMeFragment pairingFragment = new PairingClickMeFragment();
                bundle.putString("QRCodeContent", result);
                pairingFragment.setArguments(bundle);
                FragmentTransaction fTransaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                fTransaction.setCustomAnimations(R.anim.push_left_in,
                        R.anim.push_left_out, R.anim.push_right_in,
                        R.anim.push_right_out);
                fTransaction.replace(R.id.fragment_container, pairingFragment);
                fTransaction.addToBackStack(null);
                fTransaction.commitAllowingStateLoss();
                getActivity().overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);

            } else {
                // The camera is closed before the JSON path, since this fragment stays on screen
                // only until the request outcome finishes the activity.
                releaseCamera();
                processScanResult(result);
            }
        } else {
            // An empty or invalid result keeps the camera open; the restart_preview sent above
            // scans again.
        }
    }

    /**
     * Run as the progress dialog's onComplete callback: dismisses it, shows a failure toast and
     * closes the activity.
     */
    private void onAddDeviceFailed() {
        DialogHelper.dismissDialog();
        ToastUtils.showToast(activity.getString(R.string.adding_device_fail));
        activity.overridePendingTransition(R.anim.push_left_in,
                R.anim.push_left_out);
        activity.finish();
    }

    /**
     * Processes the scanned QR code content and sets the device as managed.
     * 
     * @param content
     */
    private void processScanResult(final String content) {
        // Shows the progress dialog with a 10 * 1000 = 10,000 ms timeout, whose onComplete reports
        // failure.
        DialogHelper.showDialogWithCallback(activity, activity
                .getResources().getString(R.string.process_scan_result), new TimeoutCallback() {

            @Override
            public void onComplete() {
                onAddDeviceFailed();
            }

        }, 10 * 1000L);
        try {
            // The text must be a JSON object; optString yields "" when DEVICE_USER is absent. A
            // parse failure or any other exception is only logged and leaves the dialog to its
            // timeout.
            JSONObject json = new JSONObject(content);
            final String deviceId = json.optString("DEVICE_USER");

            // To check XMPP connection state
            boolean connected = XmppConnecManager.getInstance()
                    .getConnection().isAuthenticated();
            // With {"DEVICE_USER":"Abc1"} and no authenticated XMPP session, setManage is sent for
            // "abc1". When authenticated and the device is not an online friend, it is sent for
            // "Abc1" unchanged. When the device is online, completeBinding("Abc1") sends it and
            // reports success.
            if (!connected) {
                // XMPP connection is not ready yet
                setDeviceManaged(deviceId.toLowerCase());
            } else {
                if (connected && !OpenFireManager.isFriendOnline(deviceId)) {
                    setDeviceManaged(deviceId);
                } else {
                    completeBinding(deviceId);
                }
            }
        } catch (Exception ex) {
            Logger.logThrowable(TAG, ex);
        }
    }

    /**
     * Asks the server to mark the device as managed, and on statusCode 0 adds it as an XMPP
     * friend. This path neither dismisses the dialog nor finishes; that is left to the uiHandler
     * message or the dialog timeout.
     */
    private void setDeviceManaged(final String deviceId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceId", deviceId);
        VolleyRequest.request("device?method=setManage", params, new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // optInt returns 0 for a missing key, so a response without statusCode is treated
                // as success.
                int statusCode = jsonObject.optInt("statusCode");
                if (statusCode == 0) {
                    OpenFireManager.addFriend(deviceId);
                }
            }

            @Override
            public void onError(VolleyError error) {
                Logger.logThrowable(TAG, error);
            }
        });
    }

    /**
     * A null id skips the request and succeeds at once. Otherwise success waits for statusCode 0,
     * and errors are only logged.
     */
    private void completeBinding(final String deviceId) {
        if (deviceId != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("deviceId", deviceId);
            VolleyRequest.request("device?method=setManage", params, new VolleyInterface() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    int statusCode = jsonObject.optInt("statusCode");
                    if (statusCode == 0) {
                        onPairingSucceeded();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    Logger.logThrowable(TAG, error);
                }
            });
        } else {
            onPairingSucceeded();
        }

    }

    /**
     * Dismisses the progress dialog, sets AppConfig's audioEnabled flag and finishes the activity
     * with a left slide.
     */
    private void onPairingSucceeded() {
        DialogHelper.dismissDialog();
        ToastUtils.showToast(activity.getString(R.string.pairing_add_friends_succeed));
        AppConfig.getInstance().audioEnabled = true;
        getActivity().overridePendingTransition(R.anim.push_left_in,
                R.anim.push_left_out);
        getActivity().finish();
    }

    /**
     * Camera resolution is landscape, so its x and y are swapped to match the portrait preview.
     * For example, with resolution 1920x1080 and a 720x1280 container holding a 400x400 crop frame
     * at (160,400): width is 1080, height is 1920, preview width is 400*1080/720 = 600, preview
     * height is 400*1920/1280 = 600, crop left is 160*1080/720 = 240 and crop top is 400*1920/1280
     * = 600.
     */
    private void openCamera(SurfaceHolder holder) {
        // The camera permission is only marked as allowed when opening did not fail
        boolean permissionDenied = false;
        try {
            CameraManager.get().openDriver(holder);
            Point point = CameraManager.get().getCameraResolution();
            int width = point.y;
            int height = point.x;
            float x = cropLayout.getX();
            float y = cropLayout.getY();
            // Integer arithmetic truncates, and a zero container width throws ArithmeticException,
            // which takes the denied path below.
            int cropWidth = cropLayout.getWidth() * width
                    / captureContainer.getWidth();
            int cropHeight = cropLayout.getHeight() * height
                    / captureContainer.getHeight();
            setCropLeft((int) (x * width / captureContainer.getWidth()));
            setCropTop((int) (y * height / captureContainer.getHeight()));
            setPreviewWidth(cropWidth);
            setPreviewHeight(cropHeight);
            setCameraOpened(true);
        } catch (Exception ex) {
            Logger.logThrowable(TAG, ex);
            permissionDenied = true;
            onCameraPermissionDenied();
            return;
        } catch (Error err) {
            Logger.logThrowable(TAG, err);
            permissionDenied = true;
            onCameraPermissionDenied();
            return;
        } finally {
            // finally also runs after the returns above; the flag ensures "allowed" is stored only
            // when opening succeeded.
            if (!permissionDenied) {
                AppPreferences.setCameraPermissionAllowed(true);
            }
        }
        // Skipped by the early returns, so no decode handler exists without an open camera.
        captureHandler = new CaptureActivityHandler(this);
    }

    /**
     * Stores the denial and shows an explanation dialog whose callback does nothing, leaving the
     * screen without a preview.
     */
    private void onCameraPermissionDenied() {
        AppPreferences.setCameraPermissionAllowed(false);
        String content = activity.getString(R.string.message_dialog_camera_permission_denied);
        showPermissionDialog(new TimeoutCallback() {
            @Override
            public void onComplete() {
            }
        }, content);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    }

    /**
     * Whatever the dialog reports, a non-null callback gets onComplete; a null callback is
     * allowed.
     */
    public void showPermissionDialog(final TimeoutCallback callback,
            String content) {
        Map<String, String> map = new HashMap<String, String>();
        String title = activity.getString(R.string.message_dialog_access_permission);
        map.put("title", title);
        map.put("content", content);
        DialogHelper.showConfirmDialog(activity, map, false,
                new TimeoutCallback() {
                    @Override
                    public void onStatus(boolean confirmed) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard opens the camera only once per surface lifetime.
        if (!hasSurface) {
            hasSurface = true;
            openCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * Null until the camera has opened successfully.
     */
    public Handler getCaptureHandler() {
        return captureHandler;
    }

    /**
     * 扫描成功，发出声音
     */
    private void initBeepPlayer() {
        // When an IOException occurs, the player is dropped so playBeepAndVibrate silently skips
        // the beep. Routing volume keys to STREAM_MUSIC makes them adjust the beep's stream.
        if (playBeep && mediaPlayer == null) {
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(completionListener);
            AssetFileDescriptor file = this.getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                // The descriptor can be closed once setDataSource has taken the file range.
                file.close();
                mediaPlayer.setVolume(0.5f, 0.5f);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    private static final long VIBRATE_DURATION = 200L;


    private void playBeepAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) activity
                    .getSystemService(activity.VIBRATOR_SERVICE);
            // Vibrates for VIBRATE_DURATION, 200 ms, on every decode because vibrate is set true
            // on each resume.
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final OnCompletionListener completionListener = new OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinds so the next start() plays the beep from the beginning.
            mediaPlayer.seekTo(0);
        }
    };

    boolean scanEnabled = true;
}
