/*
 * Shows live video from one stored device inside its host activity. Before a call it shows the
 * device's last saved frame; on request it sends the device a command, then joins the signalling
 * room described by a later join-room broadcast and runs a WebRTC peer connection that renders
 * into a GL surface. Control arrives mainly through broadcasts (device status, room info, room
 * full, stop) and through a main-thread Handler whose message codes drive the timeout, connection
 * success, the clock tick and hang-up. The flags iceConnecting and iceConnected gate most steps.
 * endCall tears a session down, captures a last frame when one was connected, and releases RTC
 * objects on a worker thread.
 */
package com.galberex.hp.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.StateCallback;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.core.device.AppPreferences;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.core.service.HeartbeatService;
import com.galberex.hp.core.sync.AudioMessageManager;
import com.galberex.hp.util.AppUtils;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.timer.RepeatingTask;
import com.galberex.hp.util.timer.TimeFormatUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.image.QualityInfo;
import com.org.appspot.apprtc.AppRTCAudioManager;
import com.org.appspot.apprtc.AppRTCClient;
import com.org.appspot.apprtc.PeerConnectionClient;
import com.org.appspot.apprtc.WebSocketRTCClient;
import com.org.appspot.apprtc.util.LooperExecutor;
import com.org.mwebrtc.MyVideoRendererGui;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import yx.wbr.IceCandidate;
import yx.wbr.SessionDescription;
import yx.wbr.StatsReport;
import yx.wbr.VideoRenderer;

/**
 * Acts as its own click listener, as the signalling client's event sink and as the peer
 * connection's event sink, so callbacks from WebRTC threads arrive here and are mostly re-posted
 * to the main looper before they touch state.
 */
public class VideoAreaFragment extends BaseFragment implements
		View.OnClickListener,
		AppRTCClient.SignalingEvents,
		PeerConnectionClient.PeerConnectionEvents {
	/**
	 * Also used as the shared lock object in releaseRtcResources and onDestroy, so both paths
	 * close the audio manager under the same monitor.
	 */
	private static final String TAG = "VideoAreaFragment";
	private View rootView;

	private String videoCallKey;

	// Controls
	private ImageView playButton;
	private String resolutionKey;
	private ImageView fitScreenButton;

	/**
	 * Preference key strings. initPreferences resolves them from string resources on its worker
	 * thread and uses them there to read the RTC settings.
	 */
	private String fpsKey;
	private String startVideoBitrateKey;
	private String startVideoBitrateValueKey;
	private String videoCodecKey;
	private String startAudioBitrateKey;

	private String startAudioBitrateValueKey;
	private String audioCodecKey;
	private String hwCodecKey;
	private String cpuUsageDetectionKey;

	private String displayHudKey;
	/**
	 * Stays null until the runnable that createPeerConnection posts creates it on the main thread,
	 * and is set back to null by releaseRtcResources; the remote SDP and ICE callbacks check for
	 * null before using it.
	 */
	private PeerConnectionClient peerConnectionClient = null;
	private AppRTCAudioManager audioManager = null;

	/**
	 * Stored by applySignalingParameters and cleared in initPreferences. onRemoteDescription and
	 * onLocalDescription read its initiator flag to decide between offer and answer, so it must be
	 * set before those callbacks arrive.
	 */
	private AppRTCClient.SignalingParameters signalingParameters;

	/**
	 * While true, the fit-screen button does not change orientation and showLiveVideoCheck does
	 * not auto-start a call; it is only read in this class.
	 */
	public boolean locked = false;
	/**
	 * Starts from the stored audio-permission preference and is overwritten when the recording
	 * probe started in onCreate reports back; requestVideo refuses to start while it is false.
	 */
	public boolean hasMicPermission = false;
    public boolean hasVideoPermission = false;
    public boolean isLandscape = false;
	/**
	 * True from startCall's command send until ICE connects, the call ends, or the room is
	 * reported full; openVideoRoom acts only while it is true.
	 */
	public boolean iceConnecting = false;
	/**
	 * Static, so its value is shared by every instance and survives this fragment; it is set by
	 * onIceConnected and cleared only in resetCallState.
	 */
	public static boolean iceConnected = false;
	
	/**
	 * Initially true when the stored device state equals 1; later switched by enableVideo and
	 * setNetworkStatus, and required by the play button and by showLiveVideoCheck.
	 */
	private boolean deviceOnline = false;
	/**
	 * Becomes true after a fade toward alpha 0 and false after a fade toward 1, both here and
	 * inside FadeTask; the surface-tap handler reads it to choose the next fade direction.
	 */
	private boolean overlayShown = false;
	/**
	 * Network type 1 sets it true and types 2 or 3 set it false; any other type leaves the
	 * previous value, so it can carry over from an earlier check.
	 */
	private boolean networkAllowed = false;
	/**
	 * Lets only the first channel or peer-connection error reach onConnectionLost; later errors
	 * are only ignored or logged.
	 */
	private boolean errorReported = false;
	/**
	 * Set at the end of initPreferences' worker, after the GL view is bound to the renderer;
	 * initRtc creates the peer connection only once it is true.
	 */
	private boolean eglReady = false;
	/**
	 * Mirrors the voice icon and decides whether a voice tap mutes or unmutes.
	 */
	private boolean audioEnabled = true;
	/**
	 * When still true at the end of releaseRtcResources (and the app is not busy), a reconnect
	 * message is queued 500 ms later; hangUp and retryRun clear it.
	 */
	private boolean retryPending = false;
	/**
	 * True until the user presses play or a connection attempt fails; while it is true, connect
	 * failures and room-full broadcasts show no dialog.
	 */
	private boolean autoConnect = true;
	
	/**
	 * Delay in milliseconds before startHideTimer fades the control overlay out.
	 */
	private final int hideDelayMs = 6000;

	private TextView statusMessageView;
    private ImageView voiceButton;
    private ImageView led6Button;
    private ImageView connectingView;
    private TextView lastFrameTimeView;
    private View networkUnavailableView;
    
    private Activity activity4;
    private StateCallback mainCallback;
    
    private Device device;

    /**
     * Menu fragment that receives intercom, capture and feed enable states. startCall and
     * resetCallUi use it without a null check, so it must be set before a call starts.
     */
    private RoomMenuFragment videoCallback;
    public void setVideoCallback(RoomMenuFragment tc) {
        this.videoCallback = tc;
    }

    private GLSurfaceView glView;
    private FrameLayout roomSurfaceLayout;
    private RepeatingTask timerChecker;
    private SharedPreferences prefs;
    private long callStartTime = 0;

    /**
     * Starts as the creation time in milliseconds, as text, and is replaced by room_id from the
     * join-room broadcast before connectToRoom uses it.
     */
    private String roomId= ""+System.currentTimeMillis();
	private String roomUrl="";
	/**
	 * Time zone and clock reported by the device; systemTime is advanced by 1000 on each tick, so
	 * the shown time runs from the device's sys_time rather than the phone clock.
	 */
	private String timeZone = "";
	private long systemTime = 0;
	/**
	 * Records only whether resumeRenderer or pauseRenderer ran last.
	 */
	private String lifecycleState="onResume";
    private Timer timeTicker;
    private Timer hideTimer;
    private AppRTCClient appRtcClient;
	private AppRTCClient.RoomConnectionParameters roomConnectionParameters;
	private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;

	private VideoRenderer.Callbacks remoteRenderCallbacks;
	private VideoRenderer.Callbacks localRenderCallbacks;
	private MyVideoRendererGui.ScalingType scalingType;
	
	/**
	 * Static copy of the clock text last shown during a connected call, updated by tickTime.
	 */
	public static String lastDisplayedTime;
	
	public VideoAreaFragment() {

	}
	
	/**
	 * Always reports the back press as not consumed.
	 */
	@Override
	public boolean handleBackPressed() {
		return false;
	}
	
	/**
	 * Finds the device by the current user and the activity's deviceId extra, and finishes the
	 * activity when none is found; the rest of the fragment uses device without null checks. The
	 * recording probe reports permission asynchronously, so the stored preference is read right
	 * away to give a value before the probe answers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String username = O2obUserManager.getInstance().getUser().getUsername();
		this.activity4 = getActivity();
        this.device = DeviceManager.getInstance().findDevice(username, getActivity().getIntent().getStringExtra("deviceId"));
		if (device == null) {
			getActivity().finish();
		} else {
            this.prefs = PreferenceManager.getDefaultSharedPreferences(activity4);
            this.deviceOnline = device.getDeviceState() == 1;
            AudioMessageManager.startTempRecording(new TimeoutCallback() {
                @Override
                public void onStatus(boolean allowed) {
                    AppPreferences.setAudioPermissionAllowed(allowed);
                    hasMicPermission = allowed;
                }
            });
            this.hasMicPermission = AppPreferences.isAudioPermissionAllowed();
		}
	}

	/**
	 * Fails at attach time when the host activity does not implement StateCallback, because many
	 * later steps call mainCallback without a check.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mainCallback = (StateCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement mMainFunctionCallBack");
		}
	}
	
	/**
	 * Builds the view, reports the current orientation to the host, and wires the listeners. The
	 * play button gets its listener only through enableVideo, so while the device is offline
	 * tapping it does nothing.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.room_surface_layout, container,
				false);

		// Landscape and portrait are reported through different StateCallback methods;
		// onConfigurationChanged repeats the same calls, plus others, on later changes.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;
			mainCallback.onSpeakerTestOver();
		} else {
			isLandscape = false;
			mainCallback.onMotorTestOver();
		}

		roomSurfaceLayout = (FrameLayout) rootView.findViewById(R.id.room_surface_layout);
		glView = (GLSurfaceView) rootView.findViewById(R.id.glview_call);

		voiceButton = (ImageView) rootView.findViewById(R.id.video_voice);
		fitScreenButton = (ImageView) rootView.findViewById(R.id.fit_screen);
        led6Button = (ImageView) rootView.findViewById(R.id.mBtn_room_led6);
		playButton = (ImageView) rootView.findViewById(R.id.video_play);
        connectingView = (ImageView) rootView.findViewById(R.id.video_connecting);
        lastFrameTimeView = (TextView) rootView.findViewById(R.id.capture_lastframe_time);
        networkUnavailableView = rootView.findViewById(R.id.layout_room_network_not_available);
        statusMessageView = (TextView) rootView.findViewById(R.id.device_status_message_alert);

		voiceButton.setOnClickListener(this);
		led6Button.setOnClickListener(this);
		fitScreenButton.setOnClickListener(this);
		roomSurfaceLayout.setOnClickListener(this);

		startHideTimer();
		initPreferences(); // 初始化RTC相关参数
		
		// With the device offline, status -2 and show=false route into the authentication check in
		// showNetworkStatus, which chooses between the server-error and device-offline messages.
		if (deviceOnline) {
			enableVideo();
		} else {
			setNetworkStatus(false, -2);
		}
		updateLed6Icon();
		updateVoiceIcon();
		// Registered here and unregistered in onDestroy, so broadcasts are handled for the whole
		// life of the view.
		registerStatusReceiver();

		return rootView;
	}

	/**
	 * Clearing the shared busy flag lets startCallIfReady, openVideoRoom and releaseRtcResources
	 * proceed again; the last frame is reloaded so the idle view is current.
	 */
	@Override
	public void onResume() {
		super.onResume();
		resumeRenderer();
		AppConfig.getInstance().busy = false;
		if(!iceConnected){
			playButton.setAlpha(1f);
		}
		loadLastFrame();
	}

	/**
	 * Setting busy first makes a later start attempt end instead of start, and makes
	 * releaseRtcResources take its pause path. Any connecting or live session is hung up, because
	 * no call is kept across a pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Logger.logError(TAG, "VideoArea_onPause()");
		AppConfig.getInstance().busy = true;
		if (!iceConnected) {
			pauseRenderer();
		}
		if (iceConnecting || iceConnected) {
			hangUp();
		}
		stopAllTimers();
	}

	/**
	 * Routes the app's broadcasts by action. A status of 0 re-enables the controls; any other
	 * status disables them and shows the message chosen by showNetworkStatus.
	 */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
            if ("com.galberex.action.changed_device_status".equals(intent.getAction())) {
                int status = intent.getIntExtra("status", 0);
                if(status == 0){
					enableVideo();
				}else{
                    setNetworkStatus(true, status);
				}
			}else if("com.galberex.action.stop_rtc_video".equals(intent.getAction())){
				hangUp();
			}else if("com.galberex.hp.action.video_join_room".equals(intent.getAction())){
				// The room info is JSON that openVideoRoom parses; it is ignored unless a start
				// request is pending.
				String roominfo =intent.getStringExtra("roomInfo");   //获取广播传递过来的信息
                openVideoRoom(roominfo);
                
			}else if("com.galberex.hp.action.video_room_full".equals(intent.getAction())){
				onRoomFull();
				
			}else if ("com.galberex.hp.action.update_led6_status".equals(intent.getAction())) {
					// Reloads the device from storage so the icon reflects the changed LED6 status
					// instead of the in-memory copy.
					device = DeviceManager.getInstance().getDevice(O2obUserManager.getInstance().getUser().getUsername(), device.getDeviceId());
					updateLed6Icon();

			} else if ("com.galberex.hp.action.update_video_sound_status".equals(intent.getAction())) {
					device = DeviceManager.getInstance().getDevice(O2obUserManager.getInstance().getUser().getUsername(), device.getDeviceId());
					updateVoiceIcon();

			} else if ("com.galberex.action.crowded_offline".equals(intent.getAction())) {
				endCall();
			}

		}

	};

	/**
	 * Registers every action the receiver handles. On API 33 and later the flag
	 * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from being delivered.
	 */
	public void registerStatusReceiver() {
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.galberex.action.changed_device_status");
        filter.addAction("com.galberex.action.stop_rtc_video");
		filter.addAction("com.galberex.hp.action.show_last_frame"); 
		filter.addAction("com.galberex.hp.action.video_join_room");
		filter.addAction("com.galberex.hp.action.update_led6_status");
		filter.addAction("com.galberex.hp.action.update_video_sound_status");
		filter.addAction("com.galberex.hp.action.video_room_full");
		filter.addAction("com.galberex.action.crowded_offline");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(statusReceiver, filter);
		}
	}
	
	/**
	 * Losing video permission ends any connecting or live session; granting it back does not
	 * restart one.
	 */
	public void onPermissionLost() { // 权限丢失
		this.hasVideoPermission = false;
		if (iceConnecting || iceConnected) {
			hangUp();
		}
	}

	public void onPermissionGranted() { // 权限恢复
		this.hasVideoPermission = true;
	}

	
	public void toggleOrientation() {
		switchOrientation();
	}
	
	/**
	 * An audio status of 0 means off and any other value means on; audioEnabled follows the icon
	 * so the next tap toggles correctly.
	 */
	private void updateVoiceIcon () {
			if (device.getDeviceAudioStatus() == 0) {
				audioEnabled = false;
                voiceButton.setImageResource(R.drawable.surface_voiceclose);
			} else {
				audioEnabled = true;
                voiceButton.setImageResource(R.drawable.surface_voiceopen);
			}
	}

	/**
	 * A LED6 status of 0 shows the closed icon and any other value the open icon.
	 */
	private void updateLed6Icon () {
			if (device.getDeviceLed6Status() == 0) {
                led6Button.setImageResource(R.drawable.close_led6);
			} else {
                led6Button.setImageResource(R.drawable.open_led6);
			}
	}
	
	/**
	 * Marks the device online, re-attaches the three control listeners and hides the network
	 * banner through status 0.
	 */
	private void enableVideo() {
		this.deviceOnline = true;
        playButton.setOnClickListener(VideoAreaFragment.this);
        voiceButton.setOnClickListener(VideoAreaFragment.this);
		led6Button.setOnClickListener(VideoAreaFragment.this);
		showNetworkStatus(true, 0);
	}

	/**
	 * Detaching the listeners makes the play, voice and LED6 buttons inert while the device is
	 * unreachable. The show flag selects between a direct message and the authentication check.
	 */
	private void setNetworkStatus(boolean show, int status) {
		this.deviceOnline = false;
        playButton.setOnClickListener(null);
        voiceButton.setOnClickListener(null);
		led6Button.setOnClickListener(null);
		showNetworkStatus(show, status);
	}
	
	/**
	 * In landscape the window goes fullscreen and the GL view fills its parent with its buffer
	 * fixed to the renderer's surface size. Locking the orientation at the end keeps it from
	 * following the sensor until switchOrientation requests the other one.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getActivity().getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			isLandscape = true;
			if (glView != null) {
				glView.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
				
				int width = MyVideoRendererGui.getSurfaceWidth();
				int height = MyVideoRendererGui.getSurfaceHeight();
				glView.getHolder().setFixedSize(width,height);
			}
			mainCallback.onSpeakerTestOver();
			mainCallback.onNetworkEnd();
            fitScreenButton.setImageResource(R.drawable.landscape_video_fit_screen);
		} else {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			isLandscape = false;
			mainCallback.onMotorTestOver();
			mainCallback.onWifiSettingStart();
			mainCallback.onWifiReady();
            fitScreenButton.setImageResource(R.drawable.video_fit_screen);
		}
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}
	
	/**
	 * Only requests the new orientation; onConfigurationChanged then sets isLandscape again from
	 * the real configuration and updates the layout.
	 */
	private void switchOrientation() {
		if (isLandscape) { // full screen status transfer to non-full screen status
			isLandscape = false;
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else { // non-full screen status transfer to full screen status
			isLandscape = true;
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	/**
	 * Reached from MSG_VIDEO_TIMEOUT. Example: an automatic attempt times out, so no dialog is
	 * shown, the call is hung up and autoConnect becomes false; the next failure then shows the
	 * dialog.
	 */
	private void onConnectFailed() {
		if(!autoConnect){
			Map<String, String> infoMap = new HashMap<String, String>();
			infoMap.put("title", getResources().getString(R.string.message_dialog_system_alert));
			infoMap.put("content", getResources().getString(R.string.device_state_connect_failure));
			DialogHelper.showConfirmDialog(activity4, infoMap, false, null);
		}
		hangUp();
		autoConnect = false;
	}
	
	/**
	 * Ignored while the app is busy or during an automatic attempt. Otherwise it stops the timeout
	 * check, clears the connecting flag, restores the play button and cancels any pending retry.
	 */
	private void onRoomFull() {
        if(!AppConfig.getInstance().busy && !autoConnect){
            Map<String, String> infoMap = new HashMap<String, String>();
            infoMap.put("title", getResources().getString(R.string.message_dialog_system_alert));
            infoMap.put("content", getResources().getString(R.string.message_dialog_in_the_call));
            DialogHelper.showConfirmDialog(activity4, infoMap, false, null);

            cancelTimerCheck();
            iceConnecting = false;
            resetCallUi();
            handler.removeCallbacks(retryRun);
        }
	}


	/**
	 * Safe to call when no check has been started.
	 */
	public void cancelTimerCheck() {
		if (timerChecker != null) {
			timerChecker.stop();
		}
	}

	/**
	 * Acts only while a start request is pending, ICE is not yet connected and the app is not
	 * busy. room_id and room_url are required, and a missing one throws into the catch before
	 * anything starts. sys_time falls back to now and time_zone to the phone's zone. initRtc must
	 * run before connectToRoom because it creates the client that connectToRoom uses.
	 */
	private void openVideoRoom(String videoinfo) {
		try {
			if(iceConnecting && !iceConnected && !AppConfig.getInstance().busy){
                Logger.logError(TAG, "打开视频");
                JSONObject jsObject = new JSONObject(videoinfo);
                this.roomId = jsObject.getString("room_id");
                this.roomUrl = jsObject.getString("room_url");
                this.systemTime = jsObject.optLong("sys_time",System.currentTimeMillis());
                this.timeZone = jsObject.optString("time_zone",TimeZone.getDefault().getID());
                device.setDeviceTimeCity(timeZone);
                DeviceManager.getInstance().updateDevice(device);
                setTimeTickerEnabled(true);
                initRtc();
                connectToRoom();
			}
        } catch (Exception e) {
            Logger.logThrowable(TAG,e);
		}
	}
	/**
	 * The defaults are written first so the worker thread can rely on every key having a value.
	 * The worker reads the RTC settings, builds peerConnectionParameters, binds the GL view to the
	 * renderer and then sets eglReady, in that order.
	 */
	private void initPreferences() {
		PreferenceManager.setDefaultValues(activity4, R.xml.preferences, false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String roomUrl = "http://"+ServerConfig.getInstance().getServerAddress();
                videoCallKey = getString(R.string.pref_videocall_key);
                resolutionKey = getString(R.string.pref_resolution_key);
                fpsKey = getString(R.string.pref_fps_key);
                startVideoBitrateKey = getString(R.string.pref_startvideobitrate_key);
                startVideoBitrateValueKey = getString(R.string.pref_startvideobitratevalue_key);
                videoCodecKey = getString(R.string.pref_videocodec_key);
                hwCodecKey = getString(R.string.pref_hwcodec_key);
                startAudioBitrateKey = getString(R.string.pref_startaudiobitrate_key);
                startAudioBitrateValueKey = getString(R.string.pref_startaudiobitratevalue_key);
                audioCodecKey = getString(R.string.pref_audiocodec_key);
                cpuUsageDetectionKey = getString(R.string.pref_cpu_usage_detection_key);
                displayHudKey = getString(R.string.pref_displayhud_key);

                // Video call enabled flag.
                boolean videoCallEnabled = prefs.getBoolean(videoCallKey,
                        Boolean.valueOf(getString(R.string.pref_videocall_default)));

                // Get default codecs.
                String videoCodec = prefs.getString(videoCodecKey,
                        getString(R.string.pref_videocodec_default));
                // A resolution such as "1280 x 720" splits on spaces and x into "1280" and "720";
                // any other shape or an unparsable part leaves both at 0.
                String audioCodec = prefs.getString(audioCodecKey,
                        getString(R.string.pref_audiocodec_default));

                // Check HW codec flag.
                boolean hwCodec = prefs.getBoolean(hwCodecKey,
                        Boolean.valueOf(getString(R.string.pref_hwcodec_default)));

                // Get video resolution from settings.
                int videoWidth = 0;
                int videoHeight = 0;
                String resolution = prefs.getString(resolutionKey,
                        getString(R.string.pref_resolution_default));
                String[] dimensions = resolution.split("[ x]+");
                if (dimensions.length == 2) {
                    try {
                        videoWidth = Integer.parseInt(dimensions[0]);
                        videoHeight = Integer.parseInt(dimensions[1]);
                    } catch (NumberFormatException e) {
                        videoWidth = 0;
                        videoHeight = 0;
                        Logger.logError(TAG, "Wrong video resolution setting: " + resolution);
                    }
                }

                // Get camera fps from settings.
                int cameraFps = 0;
                String fps = prefs.getString(fpsKey,
                        getString(R.string.pref_fps_default));
                // The fps setting goes through the same split: a value such as "30 fps" yields 30
                // from its first part, and anything not in two parts keeps 0.
                String[] fpsValues = fps.split("[ x]+");
                if (fpsValues.length == 2) {
                    try {
                        cameraFps = Integer.parseInt(fpsValues[0]);
                    } catch (NumberFormatException e) {
                        Logger.logError(TAG, "Wrong camera fps setting: " + fps);
                    }
                }

                // Get video and audio start bitrate.
                int videoStartBitrate = 0;
                String bitrateTypeDefault = getString(
                        R.string.pref_startvideobitrate_default);
                String bitrateType = prefs.getString(
                        startVideoBitrateKey, bitrateTypeDefault);
                // A start bitrate is read only when the bitrate type differs from its default;
                // with the default type both bitrates stay 0.
                if (!bitrateType.equals(bitrateTypeDefault)) {
                    String bitrateValue = prefs.getString(startVideoBitrateValueKey,
                            getString(R.string.pref_startvideobitratevalue_default));
                    videoStartBitrate = Integer.parseInt(bitrateValue);
                }
                int audioStartBitrate = 0;
                bitrateTypeDefault = getString(R.string.pref_startaudiobitrate_default);
                bitrateType = prefs.getString(startAudioBitrateKey, bitrateTypeDefault);
                if (!bitrateType.equals(bitrateTypeDefault)) {
                    String bitrateValue = prefs.getString(startAudioBitrateValueKey,
                            getString(R.string.pref_startaudiobitratevalue_default));
                    audioStartBitrate = Integer.parseInt(bitrateValue);
                }

                // Check CPU usage detection option.
                boolean cpuUsageDetection = prefs.getBoolean(cpuUsageDetectionKey,
                        Boolean.valueOf(getString(R.string.pref_cpu_usage_detection_default)));

                // Check statistics display option.
                boolean displayHud = prefs.getBoolean(displayHudKey,
                        Boolean.valueOf(getString(R.string.pref_displayhud_default)));
                // roomUrl here is the local server-address string, not the field.
                Logger.logDebug(TAG, "Connecting to room " + roomId + " at URL " + roomUrl);
                // Cleared so createPeerConnection cannot apply parameters left over from an
                // earlier room.
                signalingParameters = null;

                scalingType = MyVideoRendererGui.ScalingType.SCALE_ASPECT_FILL;

                peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(
                        videoCallEnabled, false, videoWidth, videoHeight, cameraFps,
                        videoStartBitrate, videoCodec, hwCodec, audioStartBitrate, audioCodec,
                        cpuUsageDetection);

                // Binds the renderer to this GL view, which must happen before eglReady is set
                // because createPeerConnection takes the renderer's EGL context.
                MyVideoRendererGui.setView(glView , null);

                eglReady = true;
                activity4.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainCallback.onWifiReady();
                    }
                });


            }
        }).start();

	}
	/**
	 * Clearing retryPending first keeps releaseRtcResources from queueing an automatic reconnect
	 * after a deliberate hang-up.
	 */
	public void hangUp() {
        retryPending = false;
        endCall();
    }

	/**
	 * Runs from MSG_VIDEO_CONNECTED and posts again to the current looper. It switches the UI to
	 * live mode and shows the device clock one second ahead. It enables or disables intercom,
	 * capture and feeding according to the device's permissions, then turns local audio sending
	 * off.
	 */
	private void onCallConnected() {
        Handler h= new Handler(Looper.myLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
				audioEnabled = true;
                voiceButton.setImageResource(R.drawable.surface_voiceopen);
				
				connectingView.clearAnimation();
                connectingView.setVisibility(View.GONE);
                playButton.setImageResource(R.drawable.btn_pause_video);
                showLiveVideo();
                videoCallback.setIntercomLabel(getString(R.string.longPressedCall));
                lastFrameTimeView.setVisibility(View.VISIBLE);
                lastFrameTimeView.setText(TimeFormatUtils.formatTimestamp(timeZone,
                        systemTime += 1000,
                        "yyyy-MM-dd HH:mm:ss"));

				if (device.getCallPermission()) { // 有音频权限
					if (deviceOnline) {
						videoCallback.refreshIntercomState();
					}
				} else { // 无音频权限
					videoCallback.disableIntercomForPermission();
				}
				setAudioEnabled(false);

				if (device.getPhotoPermission()) { // 有拍照权限
					videoCallback.enableCapture();
				} else { // 无拍照权限
					videoCallback.disableCaptureForPermission();
				}

				if (device.getFeedPermission()) { // 有投喂权限
					videoCallback.enableFeedPet();
				} else { // 无投喂权限
					videoCallback.disableFeedPetForPermission();
				}
            }
        });
	}

	/**
	 * Skipped when the fragment is not attached, because getString needs a context. It stops the
	 * clock and puts the play button back in its idle state.
	 */
	private void resetCallUi() {
        if(isAdded()){
            setTimeTickerEnabled(false);
            playButton.setAlpha(1f);
            playButton.setClickable(true);
            connectingView.clearAnimation();
            connectingView.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            playButton.setImageResource(R.drawable.selector_video);
            videoCallback.updateEnabledState();
            videoCallback.setIntercomLabel(getString(R.string.longPressedCall));
        }
	}

    /**
     * With show true, status 0 hides the banner and -1, -2 and -3 each show their own message;
     * other values change nothing. With show false, the authentication check result picks the
     * message on the UI thread. Example: status -2 with a connected session shows the
     * device-offline text, and without one the server-error text.
     */
    private void showNetworkStatus(boolean show, final int status) {
        if (show) {
            if (status == 0) {
                networkUnavailableView.setVisibility(View.GONE);
            } else if (status == -1) {
                networkUnavailableView.setVisibility(View.VISIBLE);
                statusMessageView.setText(getResources().getString(R.string.message_abnormal_network_connection));
            } else if (status == -2) {
                networkUnavailableView.setVisibility(View.VISIBLE);
                statusMessageView.setText(getResources().getString(R.string.message_abnormal_server));
            } else if (status == -3) {
                networkUnavailableView.setVisibility(View.VISIBLE);
                statusMessageView.setText(getResources().getString(R.string.message_device_offline));
            }
        } else {
            AppConfig.getInstance().checkAuthentication(new TimeoutCallback() {
                @Override
                public void onStatus(final boolean connected) {
                    activity4.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (status == 0 && connected) {
                                    networkUnavailableView.setVisibility(View.GONE);
                                } else if (status == -2 && !connected) {
                                    networkUnavailableView.setVisibility(View.VISIBLE);
                                    statusMessageView.setText(getResources().getString(R.string.message_abnormal_server));
                                } else if (status == -2 && connected) {
                                    networkUnavailableView.setVisibility(View.VISIBLE);
                                    statusMessageView.setText(getResources().getString(R.string.message_device_offline));
                                }
                            } catch (Exception e) {
                                Logger.logThrowable(TAG, e);
                            }
                        }
                    });
                }
            });

        }
    }
    /**
     * Distinct what codes for handler below; MSG_HIDE_ROOM_MENU is handled only by the separate
     * handler in startHideTimer.
     */
    private static final int MSG_CONNECT_VIDEO = 952;
	private static final int MSG_CALL_TIME = 606;
	private static final int MSG_CLOSE_VIDEO = 608; // 主动关闭视频
	private static final int MSG_VIDEO_TIMEOUT = 605;
	private static final int MSG_VIDEO_CONNECTED = 604;
	private static final int MSG_LAST_FRAME_TIME = 607;
	private static final int MSG_HIDE_ROOM_MENU = 1;

    /**
     * Created with no looper argument, so it is bound to the looper of the thread that constructs
     * the fragment; every message-driven step runs there.
     */
    Handler handler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case MSG_VIDEO_TIMEOUT:
                onConnectFailed();
				break;

			case MSG_VIDEO_CONNECTED:
				onCallConnected();
				break;

			case MSG_CALL_TIME:
                tickTime();
				break;

			// Stores the device clock at stop time on the device record and shows it under the
			// last frame.
			case MSG_LAST_FRAME_TIME:
                device.setStopVideoTime(TimeFormatUtils.formatTimestamp(timeZone,
                        systemTime,
                        "yyyy-MM-dd HH:mm:ss"));
                showLastFrameTime(device.getStopVideoTime() );
				break;

			case MSG_CLOSE_VIDEO:
                hangUp();
				break;

			// Sent by releaseRtcResources as a delayed retry; the isAdded check drops it if the
			// fragment was detached meanwhile.
			case MSG_CONNECT_VIDEO: // 开始连接视频
                if (isAdded()) {
                	Logger.logError(TAG, "MSG_CONNECT_VIDEO——需要连接视频");
                    startCall();
                }
				break;

			default:
				break;
		}
		}
	};

	/**
	 * Advances the device clock by one second on every tick, but writes it to the view and to
	 * lastDisplayedTime only while ICE is connected.
	 */
	private void tickTime() {
		systemTime += 1000;
		if (iceConnected) {
			lastFrameTimeView.setText(TimeFormatUtils.formatTimestamp(timeZone,
					systemTime,
					"yyyy-MM-dd HH:mm:ss"));
			lastDisplayedTime = lastFrameTimeView.getText().toString();
		}
	}
	
	/**
	 * Swaps the play button for a rotating spinner and disables the intercom button until the call
	 * resolves.
	 */
	private void showConnecting() {

        playButton.setClickable(true);
        playButton.setVisibility(View.GONE);
        connectingView.setVisibility(View.VISIBLE);
        connectingView.setBackgroundResource(R.drawable.video_connecting);
        connectingView.startAnimation(AppUtils.createRotateAnimation());
        videoCallback.disableIntercomButton();
	}

	/**
	 * Replaces any running check. Each tick stops the task once ICE is connected; onFinish sends
	 * the given message to the handler. startCall passes 10 and 1500 with MSG_VIDEO_TIMEOUT.
	 */
	private void startTimerCheck(int checkCount, int checkDuration, final int message) {
		cancelTimerCheck();
		timerChecker = new RepeatingTask() {
            @Override
            public void onTick() {
                if (iceConnected) {
                    stop();
                    Logger.logDebug(TAG, "timerCheck ... succeed");

                } else {
                    Logger.logDebug(TAG, "timercheck ... ....");

                }

            }

            @Override
            public void onFinish() {
                stop();
                handler.obtainMessage(message).sendToTarget();
            }
        };

		timerChecker.start(checkCount, checkDuration);
	}


	/**
	 * Does nothing before the peer connection exists or after it is released.
	 */
	public void setAudioEnabled(boolean enabled) {
		if (peerConnectionClient != null) {
			peerConnectionClient.setAudioEnable(enabled);

		}
	}

	/**
	 * Reports false when no peer connection exists.
	 */
	public boolean isAudioEnabled() {
		if (peerConnectionClient != null) {
			return peerConnectionClient.getAudioStatus();
		} else {
			return false;
		}
	}
	
	

	/**
	 * Routes taps by view id. Voice and LED6 taps change the icon at once and send the new state
	 * to the device without waiting for a reply.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.video_voice:
			if (audioEnabled) {
				muteAudio();
			} else {
				unmuteAudio();
			}
			AccountManager.getInstance().reportUserOperation(6);
			break;
            case R.id.mBtn_room_led6:
               
                try {
                    JSONObject object = new JSONObject();
                    // Flips only the in-memory device status; the stored record is reloaded when
                    // an update_led6_status broadcast arrives.
                    if(device.getDeviceLed6Status() == 1){ 
                        device.setDeviceLed6Status(0);
                        led6Button.setImageResource(R.drawable.close_led6);
                        object.put("Led6Status", 0);
                        OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 31, object));
                    }else{
                        device.setDeviceLed6Status(1);
                        led6Button.setImageResource(R.drawable.open_led6);
                        object.put("Led6Status", 1);
                        OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 31, object));
                    }

                    AccountManager.getInstance().reportUserOperation(7);
                } catch (Exception e) {
                    Logger.logThrowable(TAG,e);
                }
                break;
		case R.id.video_play:
			// Setting autoConnect false after requestVideo means any later failure or room-full
			// for this attempt shows a dialog.
			if (deviceOnline && !iceConnecting)
			{
				requestVideo();
				autoConnect = false;
			}

			break;
		
		// Any pending auto-hide is cancelled first. When the overlay is faded out it fades back in
		// and a new hide timer starts; otherwise it fades out and no timer is needed.
		case R.id.room_surface_layout:
			cancelHideTimer();
			if ( overlayShown) {
				new FadeTask().execute(0.0F, 1.0F);

				overlayShown = false;
				startHideTimer();
			} else {
				new FadeTask().execute(1.0F, 0.0F);

				overlayShown = true;
			}

			break;
		case R.id.fit_screen:
			if  (!locked) {
				switchOrientation();
			}
			
			break;

		default:
			break;
		}

	}

	/**
	 * Checks, in order, microphone permission, video permission and the network type. On a
	 * disallowed network the call starts only after the user confirms; network types other than 1,
	 * 2 or 3 keep the earlier networkAllowed value.
	 */
	private void requestVideo() {
		int netState = AppConfig.getInstance().getNetworkType();
		if (netState == 1) {
			networkAllowed = true;
		} else if (netState == 2
				|| netState == 3) {
			networkAllowed = false;
		}
		
		if (!hasMicPermission) {
			showPermissionDialog(null, activity4.getString(R.string.message_dialog_mic_permission_denied));

		} else if (!hasVideoPermission) {
			Map<String, String> infoMap = new HashMap<String, String>();
			infoMap.put("title",getResources().getString(R.string.message_dialog_system_alert));
			infoMap.put("content",getResources().getString(R.string.message_dialog_video_permission_denied));
			DialogHelper.showConfirmDialog(activity4, infoMap, false, null);

		} else if (!iceConnected && !networkAllowed) {
			Map<String, String> infoMap = new HashMap<String, String>();
			infoMap.put("title",getResources().getString(R.string.message_dialog_system_alert));
			infoMap.put("content",getResources().getString(R.string.message_dialog_network_alert));
			DialogHelper.showConfirmDialog(activity4, infoMap, true, new TimeoutCallback() {
                @Override
                public void onStatus(boolean status) {
                    if (status) {
                        startCallIfReady();
                    }
                }
            });

		} else {
			startCallIfReady();
		}
	}
	
	
	/**
	 * The callback may be null; then closing the dialog does nothing more.
	 */
	public void showPermissionDialog(final TimeoutCallback callback, String alert) {
		Map<String, String> infoMap = new HashMap<String, String>();
		infoMap.put("title", activity4.getString(R.string.message_dialog_access_permission));
		infoMap.put("content", alert);
		DialogHelper.showConfirmDialog(activity4, infoMap, false, new TimeoutCallback() {
            @Override
            public void onStatus(boolean status) {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
	}
	

	/**
	 * The peer connection is created only once eglReady is set; otherwise applySignalingParameters
	 * later logs that EGL is not ready. The renderer is reset and new local and remote renderers
	 * are made for this call. AppConfig is marked not ready even when setup throws.
	 */
	public void initRtc() {
		try {
			if (eglReady) {
				createPeerConnection();
			}

			MyVideoRendererGui.reset();
			localRenderCallbacks = MyVideoRendererGui.createRenderer(0, 0, 100, 100,
					scalingType, false);
			remoteRenderCallbacks = MyVideoRendererGui.createRenderer(0, 0, 0, 0,
					scalingType, true);
			appRtcClient = new WebSocketRTCClient(this, new LooperExecutor());
			AppConfig.getInstance().setRtcClient(appRtcClient);
		} catch (Exception e) {
            Logger.logThrowable(TAG, e);
		}
		AppConfig.getInstance().markNotReady();
		Logger.logError(TAG, "初始化资源");
	}


	/**
	 * Needs the client from initRtc. callStartTime is the reference for the delay logs in later
	 * callbacks. The audio manager is created and shared through AppConfig only when the
	 * connection was started.
	 */
	private void connectToRoom() {
		this.roomConnectionParameters = new AppRTCClient.RoomConnectionParameters(
				this.roomUrl, this.roomId, false);

		if (appRtcClient == null) {
			Logger.logError(TAG, "AppRTC client is not allocated for a call.");

		} else { // 开始连接视频
			this.callStartTime = System.currentTimeMillis();

			appRtcClient.connectToRoom(this.roomConnectionParameters);

			this.audioManager = AppRTCAudioManager.create(getActivity(),
					new Runnable() {
						@Override
						public void run() {
							onAudioDeviceChanged();
						}
					});
			Logger.logError(TAG, "Initializing the audio manager...");

			this.audioManager.init(true);
			AppConfig.getInstance().setAudioManager(audioManager);
		}
	}

	/**
	 * Turns on stats events every 1000 ms and logs the time from room connection to ICE
	 * connection.
	 */
	private void enableStats() {
		Logger.logInfo(TAG,"Call connected: delay=" + (System.currentTimeMillis() - this.callStartTime) + "ms");
		if (peerConnectionClient != null) {
			peerConnectionClient.enableStatsEvents(true, 1000);
		}
	}

	private void onAudioDeviceChanged() {
	}
	/**
	 * Posted to the main looper, and it creates the client only when none exists. If room
	 * parameters arrived before the factory was ready, they are applied here, so the room
	 * connection and factory creation may finish in either order.
	 */
	private void createPeerConnection() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null ) {
                    Logger.logDebug(TAG,
                            "Creating peer connection factory, delay="
                                    + (System.currentTimeMillis() - callStartTime)
                                    + "ms");
                    peerConnectionClient = new PeerConnectionClient();
                    peerConnectionClient
                            .createPeerConnectionFactory(
                                    getActivity(),
                                    MyVideoRendererGui.getEglContext(),
                                    peerConnectionParameters,
                                    VideoAreaFragment.this);
                    AppConfig.getInstance().setPeerClient(peerConnectionClient);
                }
                if (signalingParameters != null) {
                    Logger.logWarn(TAG,"EGL context is ready after room connection.");
                    applySignalingParameters(signalingParameters);
                }
            }
        });
	}

	/**
	 * Called on the signalling client's thread; the parameters are applied on the main thread so
	 * they share a thread with peer connection creation.
	 */
	@Override
	public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                applySignalingParameters(params);
            }
        });
	}

	/**
	 * When this side is not the initiator, the remote description is an offer and an answer is
	 * created right after it is set.
	 */
	@Override
	public void onRemoteDescription(final SessionDescription sdp) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final long delta = System.currentTimeMillis() - callStartTime;
                
                if (peerConnectionClient == null) {
                    Logger.logError(TAG,"Received remote SDP for non-initilized peer connection.");
                } else {
                    peerConnectionClient.setRemoteDescription(sdp); 
                    if (!signalingParameters.initiator) {
                        peerConnectionClient.createAnswer();

                    }
                }
            }
        });
	}

	/**
	 * Candidates that arrive before the peer connection exists are only logged and not queued.
	 */
	@Override
	public void onRemoteIceCandidate(final IceCandidate candidate) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Logger.logError(TAG,
                            "Received ICE candidate for non-initilized peer connection.");
                } else {
                    peerConnectionClient.addRemoteIceCandidate(candidate);
                }
            }
        });
	}


	@Override
	public void onChannelClose() {
		Logger.logError(TAG, "onIceChannelClose()");
		onConnectionLost();
	}


	/**
	 * Only the first error is acted on, because errorReported then stays set.
	 */
	@Override
	public void onChannelError(String description) {
		if (!errorReported) {
			Logger.logError(TAG, "onChannelError()"+ description);
			errorReported = true;
			onConnectionLost();
		}
	}

	@Override
	public void onPeerConnectionClosed() {

	}

	@Override
	public void onPeerConnectionStatsReady(final StatsReport[] reports) {

		if (!errorReported && iceConnected) {
		}
	}

	@Override
	public void onPeerConnectionError(String description) {
		if (!errorReported) {
			errorReported = true;
			Logger.logError(TAG, "onPeerConnectionError()" + description);
			onConnectionLost();
		}
	}

	/**
	 * Does nothing when no session is connecting or live. It goes through the handler so hangUp
	 * runs on the handler's thread and not on the WebRTC thread.
	 */
	private void onConnectionLost() {
		Logger.logError(TAG, "onIce iceConnecting:"+iceConnecting);
		Logger.logError(TAG, "onIce iceConnected:"+iceConnected);
		
		if (iceConnecting || iceConnected) {
			handler.sendEmptyMessage(MSG_CLOSE_VIDEO);
		}
	}
	
	/**
	 * A request made while already connecting or connected, while busy, or while detached tears
	 * the session down instead of starting another.
	 */
	private void startCallIfReady() {
        if (isAdded() && !iceConnecting && !iceConnected && !AppConfig.getInstance().busy){
            startCall();
        } else {
            endCall();
        }
	}
	
	/**
	 * When AppConfig is not ready, it shows the spinner and schedules retryRun, which marks
	 * AppConfig ready and calls startCall again, so the second pass takes the else branch. That
	 * branch arms the timeout check and sends the device a command carrying its identifier; the
	 * room info is expected back in a join-room broadcast.
	 */
	public void startCall() {
        videoCallback.setIntercomLabel(getString(R.string.longPressedCall));
		if (!AppConfig.getInstance().isAllReady()) {
			showConnecting();
			scheduleTimeout();
		} else {
			iceConnecting = true;

            showConnecting();
            startTimerCheck(10, 1500, MSG_VIDEO_TIMEOUT);
            JSONObject params = new JSONObject();
            try {
                params.put("deviceIdentifer", device.getDeviceIdentifer());
            } catch (JSONException e) {
                Logger.logThrowable(TAG,e);
            }
            OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 19, params));
		}
	}


    /**
     * The retry is skipped when the fragment has been detached, but AppConfig is still marked
     * ready.
     */
    private Runnable retryRun = new Runnable() {
        @Override
        public void run() {
            retryPending = false;

            AppConfig.getInstance().markReady();
            if(isAdded()){
            startCall();
            }
        }
    };

	/**
	 * Delays the retry by 5000 ms; endCall and onRoomFull remove it.
	 */
	private void scheduleTimeout() {
		handler.postDelayed(retryRun,5000);
	}

	
	/**
	 * Posted so it runs after the current work on this looper. The image address is the upload
	 * base URI, a slash, the device id and "_lastFrame.jpg", so a device id abc gives
	 * .../abc_lastFrame.jpg. On success the capture time and small logo appear; on failure both
	 * are hidden and a plain background is shown.
	 */
	private void loadLastFrame() {
		Handler h = new Handler(Looper.myLooper());
		h.post( new Runnable() {
            @Override
            public void run() {
                final SimpleDraweeView draweeView = (SimpleDraweeView) rootView.findViewById(R.id.img_device_last_frame);
                draweeView.setVisibility(View.VISIBLE);
                BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {

                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        if (imageInfo == null) {
                            return;
                        }
                        showLastFrameTime(device.getCaptureLastFrameTime());
                        rootView.findViewById(R.id.room_video_small_logo).setVisibility(View.VISIBLE);

                        QualityInfo qualityInfo = imageInfo.getQualityInfo();
                        Logger.logDebug(TAG,
                                "Final image received! Size " + imageInfo.getWidth() + " x "
                                        + imageInfo.getHeight() + ",Quality level "
                                        + qualityInfo.getQuality() + ", good enough: "
                                        + qualityInfo.isOfGoodEnoughQuality() + ", full quality: "
                                        + qualityInfo.isOfFullQuality());

                    }

                    @Override
                    public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                        Logger.logDebug(TAG, "Intermediate image received");
                    }
                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        Logger.logError(TAG, "Error loading " + id);
                        Logger.logThrowable(TAG, throwable);
                        rootView.findViewById(R.id.capture_lastframe_time).setVisibility(View.GONE);
                        rootView.findViewById(R.id.room_video_small_logo).setVisibility(View.GONE);
                        draweeView.setBackgroundResource(R.drawable.video_bg);
                    }
                };
            //获取最后一帧图片
            Uri uri = Uri.parse(FileUploadUtil.getLastFrameUri()+"/"+device.getDeviceId()+"_lastFrame.jpg");
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(listener)
                    .setUri(uri)
                    .build();
            draweeView.setController(controller);
            }
        });
	}
	/**
	 * Auto-starts a call when the device is online, the view is unlocked, both permissions are
	 * held and the network is allowed. The play button is made unclickable and the start runs 1200
	 * ms later through startCallIfReady.
	 */
	public void showLiveVideoCheck() {
		if (deviceOnline && !locked) {
			int netState = AppConfig.getInstance().getNetworkType();
			if (netState == 1) {
				networkAllowed = true;
			} else if (netState == 2
					|| netState == 3) {
				networkAllowed = false;
			}
			
			if(hasMicPermission && hasVideoPermission && networkAllowed){
                playButton.setClickable(false);
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						startCallIfReady();
						
					}
				},1200);
			}
		}
	}
	
	
	/**
	 * The order matters: the connected branch must read iceConnected before resetCallState clears
	 * it. That branch stores the stop time and sends the device a stop command; otherwise the last
	 * frame is reloaded. After that it releases the session, stops the heartbeat service, restores
	 * the UI and cancels any pending retry.
	 */
	private void endCall() {
        iceConnecting = false;
        cancelTimerCheck();
        if (iceConnected) {
            handler.sendEmptyMessage(MSG_LAST_FRAME_TIME);
            OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 22, ""));
        }else{
            loadLastFrame();
        }

        resetCallState();


        stopHeartbeat();
        resetCallUi();
        handler.removeCallbacks(retryRun);

		
	}
	
	private void showLastFrameTime(String time) {
        TextView tv = (TextView) rootView.findViewById(R.id.capture_lastframe_time);
        tv.setVisibility(View.VISIBLE);
        tv.setText(time);
    }
	
	/**
	 * A cancelled Timer cannot be scheduled again, so it is dropped to null and the next enable
	 * builds a new one. Ticks start after 200 ms and repeat every 1000 ms.
	 */
	private void setTimeTickerEnabled(Boolean enabled) {
		if (enabled) {
			if(timeTicker == null){
				timeTicker = new Timer();
			}
            timeTicker.schedule(new TimerTask() {

                @Override
                public void run() {
                    handler.sendEmptyMessage(MSG_CALL_TIME);
                }
            }, 200, 1000);
		} else {
            if(timeTicker != null){
                timeTicker.cancel();
                timeTicker.purge();
                timeTicker = null;
            }

		}
	}
	/**
	 * Stops the service started by startHeartbeat when ICE connected.
	 */
	private void stopHeartbeat() {
		Context context = O2obApplication.getInstance();
		Intent intent = new Intent(context, HeartbeatService.class);
		context.stopService(intent);
	}

	/**
	 * The role recorded in signalingParameters decides whether the local description is sent as an
	 * offer or an answer; after releaseRtcResources nulls the client nothing is sent.
	 */
	@Override
	public void onLocalDescription(final SessionDescription sdp) {

		new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final long delta = System.currentTimeMillis() - callStartTime;

                if (appRtcClient != null) {

                    if (signalingParameters.initiator) {
                        appRtcClient.sendOfferSdp(sdp);
                    } else {
                        appRtcClient.sendAnswerSdp(sdp);
                    }
                }
            }
        });
	}
	
	/**
	 * Local candidates go out through the signalling client; they are dropped once the client is
	 * released.
	 */
	@Override
	public void onIceCandidate(final IceCandidate candidate) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidate(candidate);

                }

            }
        });
	}
	
	/**
	 * Hides the last-frame image and time and fades the overlay from its current alpha to 0,
	 * marking it faded.
	 */
	private void showLiveVideo() {
		rootView.findViewById(R.id.img_device_last_frame).setVisibility(View.GONE);
		rootView.findViewById(R.id.room_video_small_logo).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.capture_lastframe_time).setVisibility(View.GONE);
		float alpha = rootView.findViewById(R.id.surfaceview_port).getAlpha();
		new FadeTask().execute(alpha, 0.0F);

		overlayShown = true;
	}

	/**
	 * Posted to the main looper so flag changes, the heartbeat start and the UI message run in
	 * order on one thread. The client data report includes whether the network was allowed.
	 */
	@Override
	public void onIceConnected() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                iceConnecting = false;
                iceConnected = true;
                enableStats();
                startHeartbeat();
                handler.sendEmptyMessage(MSG_VIDEO_CONNECTED);
                AccountManager.getInstance().reportClientData(networkAllowed);
            }
        });
	}

	@Override
	public void onIceDisconnected() {
		Logger.logError(TAG, "onIceDisconnected()");
		onConnectionLost();
	}

	/**
	 * The parameters are stored even when no peer connection exists yet, so createPeerConnection
	 * can apply them later. The initiator creates an offer; otherwise an offer and ICE candidates
	 * already in the room response are applied at once.
	 */
	private void applySignalingParameters(AppRTCClient.SignalingParameters params) {
		final long connectionDelta = System.currentTimeMillis() - callStartTime;
		
		this.signalingParameters = params;
		if (peerConnectionClient == null) {
			Logger.logWarn(TAG, "Room is connected, but EGL context is not ready yet.");
		} else {
	

            peerConnectionClient.createPeerConnection(remoteRenderCallbacks,
                    localRenderCallbacks, this.signalingParameters);
            if (signalingParameters.initiator) {
                peerConnectionClient.createOffer();
            } else {
                if (params.offerSdp != null) {
                    peerConnectionClient.setRemoteDescription(params.offerSdp);
                    peerConnectionClient.createAnswer();
                }
                if (params.iceCandidates != null) {
                    for (IceCandidate iceCandidate : params.iceCandidates) {
                        peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                    }
                }
            }


		}
	}
    /**
     * When a call was live, a last frame is captured and resources are released only after the
     * capture finishes or fails. Otherwise they are released at once. In both cases iceConnected
     * ends false.
     */
    private void resetCallState(){
        if(iceConnected){
            iceConnected = false;
            MyVideoRendererGui.captureLastFrame(device, new MyVideoRendererGui.LastFrameCallback() {
                @Override
                public void onFrameCaptured(Bitmap bitmap) {
                }

                @Override
                public void onCaptureFailed() {
                    releaseRtcResources();
                }

                @Override
                public void onCaptureFinished() {
                    releaseRtcResources();
                }
            });
        }else{
            iceConnected = false;
            releaseRtcResources();
        }
    }
	/**
	 * Records the start time in AppConfig before starting the heartbeat service.
	 */
	private void startHeartbeat() {
		AppConfig.getInstance().setStartTime(System.currentTimeMillis());
		Context context = O2obApplication.getInstance();
		Intent intent = new Intent(context, HeartbeatService.class);
		context.startService(intent);
	}
	
	/**
	 * Runs on a worker thread under the TAG lock shared with onDestroy. It closes the audio
	 * manager, leaves the room and closes the peer connection, in that order. Then a busy app only
	 * records the paused state, while a pending retry queues MSG_CONNECT_VIDEO 500 ms later.
	 */
	private void releaseRtcResources() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (VideoAreaFragment.TAG) {
                    Logger.logError(TAG,"释放RTC资源哟");
                    if (audioManager != null) {
                        audioManager.close();
                        audioManager = null;
                    }
                    if (appRtcClient != null) {
                        appRtcClient.disconnectFromRoom();
                        appRtcClient = null;
                    }

                    if (peerConnectionClient != null) {
                        peerConnectionClient.stopVideoSource();
                        peerConnectionClient.close();
                        peerConnectionClient = null;
                    }

                    if(AppConfig.getInstance().busy){
                        pauseRenderer();
                    }else if(retryPending) {
                        retryPending = false;
                        handler.sendEmptyMessageDelayed(MSG_CONNECT_VIDEO,500);
                    }
                }
            }
        }).start();
	}
    /**
     * Resumes the GL view; exceptions are logged and not rethrown.
     */
    private void resumeRenderer() {
        if (glView != null) {
            try {
                lifecycleState ="onResume";
                glView.onResume();
            } catch (Exception e) {
               Logger.logThrowable(TAG,e);
            }
        }
    }
	/**
	 * While the GL view exists, this only records the paused state in lifecycleState.
	 */
	private void pauseRenderer() {
        if (glView != null) {
            try {
                lifecycleState = "onPause";
            } catch (Exception e) {
                Logger.logThrowable(TAG,e);
            }

        }
    }
	/**
	 * Sends AudioStatus 0 to the device and updates the flag and icon without waiting for a reply.
	 */
	private void muteAudio() {
		JSONObject params = new JSONObject();
		try {
			params.put("AudioStatus", 0);
		} catch (JSONException e) {
           Logger.logThrowable(TAG,e);
		}
        OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 33, params));
		audioEnabled = false;
        voiceButton.setImageResource(R.drawable.surface_voiceclose);

	}

	
	/**
	 * Sends AudioStatus 1 to the device and updates the flag and icon without waiting for a reply.
	 */
	private void unmuteAudio() {
		JSONObject params = new JSONObject();
		try {
			params.put("AudioStatus", 1);
		} catch (JSONException e) {
        Logger.logThrowable(TAG,e);
		}
        OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 33, params));
		audioEnabled = true;
        voiceButton.setImageResource(R.drawable.surface_voiceopen);

	}
	
	/**
	 * After hideDelayMs the timer thread calls dispatchMessage, which runs handleMessage directly,
	 * not through the queue, so the fade-out starts from the timer thread. The task then cancels
	 * its own timer. A new Timer is made on each call.
	 */
	public void startHideTimer() {
		Handler dispatchHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == MSG_HIDE_ROOM_MENU) {

					new FadeTask().execute(1.0F, 0.0F);

				}
				super.handleMessage(msg);
			}
		};

		hideTimer = new Timer();
		TimerTask hideTask = new TimerTask() {

			@Override
			public void run() {
				Message message = new Message();
				message.what = MSG_HIDE_ROOM_MENU;
				dispatchHandler.dispatchMessage(message);
				cancelHideTimer();
			}
		};
		hideTimer.schedule(hideTask, hideDelayMs);
	}
	
	/**
	 * Nulling the field lets the surface-tap handler and startHideTimer tell whether a timer is
	 * pending.
	 */
	public void cancelHideTimer() {
		if (hideTimer != null) {
			hideTimer.cancel();
			hideTimer.purge();

			hideTimer = null;
		}
	}
	
	/**
	 * Stops the timeout check, the hide timer and the clock ticker; used on pause and destroy.
	 */
	private void stopAllTimers() {
		cancelTimerCheck();
		cancelHideTimer();
		setTimeTickerEnabled(false);
	}

	/**
	 * Closes the audio manager under the same lock releaseRtcResources uses, then unregisters the
	 * receiver registered in onCreateView.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
			Logger.logError(TAG, "onDestroy");
		stopAllTimers();
		synchronized (TAG) {
			if (audioManager != null) {
				audioManager.close();
				audioManager = null;
			}
		}
		if (statusReceiver != null) {
			getActivity().unregisterReceiver(statusReceiver);
		}
	}
	
	
	 /**
	  * Steps alpha by 0.2 every 70 ms toward the target. The target 0 means fade out and anything
	  * else means fade in. Example: from 0 to 1 it publishes about 0.2, 0.4, 0.6 and 0.8, then
	  * stops once the sum reaches 1, taking about 280 ms. The value that crosses the bound is not
	  * published.
	  */
	 class FadeTask extends AsyncTask<Float, Float, Float> {
			
		 @Override
		 protected Float doInBackground(Float... alphas) {
			 Float a = alphas[0];
			 boolean toRight = true;
			 if (alphas[1] == 0.0f) {
				 toRight = false;
			 }
			 
			 while (true) {
				 a += toRight ? +0.2f : -0.2f;
				 if ((toRight && a >= 1.0f) || (!toRight && a <= 0f)) {
					 overlayShown = toRight ? false : true;
					 break;
				 } else {
					 // Calling publishProgress
					 publishProgress(a,alphas[1]);       
				 }

				 try {
					 Thread.sleep(70);
				 } catch (InterruptedException e) {
                Logger.logThrowable(TAG,e);
				 }
			 }
			 return null;
			}

		 /**
		  * Runs on the UI thread. isRight is true when the target is 0. While a call is live, the
		  * play button follows the fade and is made visible when fading in. The three control
		  * buttons turn off below 0.2 and on above it, so a value of exactly 0.2 keeps their
		  * state.
		  */
		 @Override
		 protected void onProgressUpdate(Float... alphas) {
			 super.onProgressUpdate(alphas);
			 // This code is on the UI thread, so it is possible to use setVisibility
			
			 fadeAlpha = alphas[0];
			 boolean isRight = alphas[1] == 0.0f ? true : false;
			
			 if (iceConnected && !isRight) {
				 playButton.setAlpha(fadeAlpha);
				 playButton.setVisibility(View.VISIBLE);
			 }
			 if (iceConnected && isRight) {
				 playButton.setAlpha(fadeAlpha);
			 }
			 
			 if (fadeAlpha < 0.2f) {
				 voiceButton.setEnabled(false); 
                 led6Button.setEnabled(false);
                 fitScreenButton.setEnabled(false);
			 } else if (fadeAlpha > 0.2f) {
				 voiceButton.setEnabled(true); 
                 led6Button.setEnabled(true);
                 fitScreenButton.setEnabled(true); 
			 }
			 
			 rootView.findViewById(R.id.surfaceview_port).setAlpha(alphas[0]);
			}
	 }
	 
	 /**
	  * Last alpha applied by onProgressUpdate; it is written only on the UI thread.
	  */
	 private Float fadeAlpha = 0.0F;
	

}
