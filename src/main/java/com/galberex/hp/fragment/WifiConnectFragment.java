/*
 * Drives the phone side of adding a device to a home Wi-Fi network and shows progress as three
 * step indicators. On creation it sends the chosen network's SSID, password and security type as
 * JSON over the application's socket client, then polls with one shared RepeatingTask for the
 * device's reply. When the device answers that Wi-Fi setup is starting, the phone closes the
 * socket, listens for Wi-Fi state changes and the app's xmpp_connected broadcast, and waits to
 * rejoin a network. Results arrive through three Handlers: clientHandler for socket replies,
 * commandHandler for timer timeouts and status codes, and connectHandler for a fallback socket
 * session. A 90-second countdown bounds the later steps, and outcomes end by replacing this
 * fragment with a failure fragment or the add-device fragment.
 */
package com.galberex.hp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.connection.XmppConnecManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.constant.MessageKeys;
import com.galberex.hp.core.event.HandlerHolder;
import com.galberex.hp.core.wifi.WifiAdmin;
import com.galberex.hp.util.AppUtils;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.json.AccessPointInfo;
import com.galberex.hp.util.timer.DelayedTask;
import com.galberex.hp.util.timer.RepeatingTask;
import com.galberex.hp.view.O2obTextView;
import com.galberex.hp.view.SpannerImageView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连接无线路由
 */
public class WifiConnectFragment extends BaseFragment {

    private static final String TAG = "NetworkConnectActivity";

    /**
     * Ids passed to startTimer; each one selects which flag or check onTick polls while that timer
     * runs.
     */
    private final int TIMER_CLIENT_CONNECT = 1001;
    private final int TIMER_CLIENT_RECONNECT = 1002;
    private final int TIMER_STEP3_WAIT = 1003;
    private final int TIMER_STEP2_WAIT = 1004;
    private final int TIMER_AP_CHECK = 1005;

    /**
     * what codes the shared timer posts to commandHandler when its ticks run out without success;
     * commandHandler maps the ones it handles to failure pages.
     */
    private final int TIMEOUT_CLIENT_CONNECT = 3001;
    private final int TIMEOUT_WIFI_CONNECT = 3002;
    private final int TIMEOUT_STEP3 = 3003;
    private final int TIMEOUT_STEP2 = 3004;
    private final int TIMEOUT_AP_CHECK = 3005;

    private View rootView;
    private RepeatingTask timer;
    /**
     * Filled only on the fallback path in onNetworkConnectResult, from the bundle in the
     * activity's intent.
     */
    private String deviceSsid = "";
    /**
     * Taken from the access-point JSON in the arguments and sent to the device by
     * buildAccessPointJson.
     */
    private String wifiPassword;

    /**
     * Set when the device answers START_WIFI_SETTING; polled by the TIMER_CLIENT_CONNECT timer.
     */
    private boolean clientConnected = false; // 客户端是否已经连上设备
    /**
     * Set by updateStep1Status(2) when step one completes; polled by the TIMER_CLIENT_RECONNECT
     * timer.
     */
    private boolean wifiConnected = false; // 手机是否已经连上Wifi
    /**
     * Overwritten on each TIMER_AP_CHECK tick with the result of checkApConnected.
     */
    private boolean apConnected = false; // 手机是否已经连上Wifi

    /**
     * Set when step three is marked complete; polled by the TIMER_STEP3_WAIT timer.
     */
    private boolean step3Done = false; // 标准得到了服务器端应答

    /**
     * Set when the fallback socket session in connectHandler reports SOCKET_SERVER_READY; polled
     * by TIMER_STEP2_WAIT.
     */
    private boolean reconnectSucceeded = false;

    /**
     * Set on a CONNECTING Wi-Fi state in handleWifiEvent and cleared in onWifiConnected, so only a
     * CONNECTED that follows a CONNECTING counts as rejoining a network.
     */
    private boolean waitingWifiConnect = false;
    // 状态定义
    private final int STATE_IDLE = 0;
    /**
     * Step states passed to the updateStepNStatus methods; the literal 2 used beside them marks a
     * step complete.
     */
    private final int STATE_ACTIVE = 1;

    /**
     * Created in readArguments; used to stop scanning, list saved networks and enable them.
     */
    private WifiAdmin wifiHelper;

    // animation view
    private SpannerImageView step1Checked;
    private SpannerImageView step2Checked;
    private SpannerImageView step3Checked;

    private TextView step1Text;
    private TextView step2Text;
    private TextView step3Text;

    private ImageView titleLeftButton;
    private ImageView titleRightButton;
    private TextView titleName;
    private O2obTextView bodyText;

    /**
     * Holds one receiver at a time: registerConnectReceiver and onNetworkConnectResult each
     * install one here, and unregisterWifiReceiver nulls it so a second unregister call does
     * nothing.
     */
    private BroadcastReceiver wifiReceiver;
    private IntentFilter receiverFilter;

    /**
     * Parsed from the WIFI_ACCESS_POINT argument; its SSID, password and capabilities fields feed
     * the body text and the JSON sent to the device.
     */
    private JSONObject accessPointJson;

    // 配对标志
    private boolean pairingCanceled = false;

    /**
     * Fallback-path counterpart of waitingWifiConnect, read and cleared by handleConnectApEvent.
     */
    private boolean wifiConnecting = false; // wifi网络正在连接
    /**
     * Access point read from the activity's intent bundle on the fallback path.
     */
    private ScanResult scanResult = null;
    /**
     * Set when the phone rejoins a network on either receiver path; timer ticks only log while it
     * is false.
     */
    private boolean wifiJoined = false; // 手机是否连接上指定wifi Access Point.
    /**
     * Lets CONNECT_NETWORK_END finish successfully even when no handler is registered in
     * HandlerHolder.
     */
    private boolean clientReady = false; // 客户端上的交互通道连上了设备.
    /**
     * The single overall deadline; startCountdown replaces it, and the success path, failure
     * results and onDestroy cancel it.
     */
    private DelayedTask countdownTimer = null;

    private final int MODE_OFF = 0;
    private final int MODE_ON = 1;
    private final int MODE_BLINK = 2;


    /**
     * Order matters: setupViews reads arguments and binds the step views before sendWifiConfig
     * marks step one active and sends the network details, so accessPointJson and the views exist
     * by then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pairing_set_wifi, container, false);
        setupViews();
        onTimerStop();
        sendWifiConfig();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.logDebug(TAG, "onDestroy");

        // Tears down everything that could still call back into this fragment: scanning, the
        // broadcast receiver, the countdown and the polling timer.
        if (wifiHelper != null) {
            wifiHelper.stopScanning();
        }

        unregisterWifiReceiver();

        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        cancelTimerCheck();
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    public void onTimerStop() {
    }

    public void sendWifiConfig() {
        sendWifiToDevice();
    }

    public void setupViews() {
        // Arguments are read before views are built because initViews shows the SSID from
        // accessPointJson.
        readArguments();
        initViews();
    }

    /**
     * 界面初始化
     */
    private void initViews() {
        try {
            // An exception while binding views is logged, not rethrown, so fields after the
            // failing lookup stay null.
            bodyText = (O2obTextView) rootView.findViewById(R.id.pairing_network_connect_body);
            initTitleBar();
            initStepViews();

            // accessPointJson is null when no arguments were given, and the body text then keeps
            // its inflated value.
            if (accessPointJson != null) {
                bodyText.setText(accessPointJson.optString("SSID"));
            }
        } catch (Exception e) {
            Logger.logThrowable(TAG, e);
        }
    }

    private void initTitleBar() {
        titleName = (TextView) rootView.findViewById(R.id.common_title_name);
        titleName.setText(R.string.menu_add_dev);
        titleLeftButton = (ImageView) rootView.findViewById(R.id.common_title_button_left);
        // Only the right-hand title button is active; it asks for confirmation before abandoning
        // pairing.
        titleLeftButton.setVisibility(View.GONE);

        titleRightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);
        titleRightButton.setVisibility(View.VISIBLE);
        titleRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> messageBody = new HashMap<String, String>();
                messageBody.put("title", getResources().getString(R.string.message_dialog_system_alert));
                messageBody.put("content", getResources().getString(R.string.confirm_calcel_device_title));
                DialogHelper.showConfirmDialog(getActivity(), messageBody, true,
                        new TimeoutCallback() {
                            @Override
                            public void onStatus(boolean ok) {
                                // On confirmation pairingCanceled is set first, so broadcasts and
                                // clientHandler or connectHandler messages already queued are
                                // ignored, then the timer, receiver and socket client stop before
                                // the activity closes with a slide-out animation.
                                if (ok) {
                                    pairingCanceled = true;
                                    cancelTimerCheck();
                                    unregisterWifiReceiver();
                                    AppConfig.getInstance().muted = false;
                                    O2obApplication.getInstance().stopSocketClient();
                                    getActivity().finish();
                                    getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                                }
                            }
                        }
                );
            }
        });
    }

    private void initStepViews() {
        // The three step rows share one row layout, so each row's indicator and label are looked
        // up by the same ids inside its own container.
        LinearLayout step1Layout = (LinearLayout) rootView.findViewById(R.id.pairing_network_connect_step1);
        step1Checked = (SpannerImageView) step1Layout.findViewById(R.id.pairing_step_checked);
        step1Text = (TextView) step1Layout.findViewById(R.id.pairing_step_text);
        step1Text.setText(R.string.pairing_status_setting_up_wifi);

        LinearLayout step2Layout = (LinearLayout) rootView.findViewById(R.id.pairing_network_connect_step2);
        step2Checked = (SpannerImageView) step2Layout.findViewById(R.id.pairing_step_checked);
        step2Text = (TextView) step2Layout.findViewById(R.id.pairing_step_text);
        step2Text.setText(R.string.pairing_status_test_network);

        LinearLayout step3Layout = (LinearLayout) rootView.findViewById(R.id.pairing_network_connect_step3);
        step3Checked = (SpannerImageView) step3Layout.findViewById(R.id.pairing_step_checked);
        step3Text = (TextView) step3Layout.findViewById(R.id.pairing_step_text);
        step3Text.setText(R.string.pairing_status_inconnect);
    }

    /**
     * Once step two is complete, step one is forced to complete whatever state is passed;
     * otherwise a completed step one never returns to idle or spinning. For example,
     * updateStep1Status(STATE_IDLE) after step two completes still shows the check mark.
     */
    private void updateStep1Status(int state) {
        Resources resources = getResources();
        if (step2Checked.complete) {
            step1Checked.showComplete();
            step1Text.setTextColor(resources.getColor(R.color.dark_grey));
        } else if (!step1Checked.complete) {
            if (state == STATE_IDLE) {
                step1Checked.hide();
                step1Text.setTextColor(resources.getColor(R.color.transparent_dark_grey));
            } else if (state == STATE_ACTIVE) {
                step1Checked.showSpinner();
                step1Text.setTextColor(resources.getColor(R.color.transparent_dark_grey));
            } else if (state == 2) {
                // Completing step one is what satisfies the TIMER_CLIENT_RECONNECT poll.
                wifiConnected = true;
                step1Checked.showComplete();
                step1Text.setTextColor(resources.getColor(R.color.dark_grey));
            }
        }
    }

    /**
     * Unlike step one, step two has no guard against moving back after completion; errors from
     * resources or views are logged, not thrown.
     */
    private void updateStep2Status(int state) {
        try {
            Resources resources = getResources();
            if (state == STATE_IDLE) {
                step2Checked.hide();
                step2Text.setTextColor(resources.getColor(R.color.transparent_dark_grey));
            } else if (state == STATE_ACTIVE) {
                step2Checked.showSpinner();
                step2Text.setTextColor(resources.getColor(R.color.transparent_dark_grey));

                // Starting step two puts step three back to idle so only the current step spins.
                updateStep3Status(STATE_IDLE);
            } else if (state == 2) {
                step2Checked.showComplete();
                step2Text.setTextColor(resources.getColor(R.color.dark_grey));
            }
        } catch (Exception e) {
            Logger.logThrowable(TAG, e);
        }
    }

    private void updateStep3Status(int state) {
        try {
            Resources resources = getResources();
            if (state == STATE_IDLE) {
                step3Checked.hide();
                step3Text.setTextColor(resources.getColor(R.color.transparent_dark_grey));
            } else if (state == STATE_ACTIVE) {
                step3Checked.showSpinner();
                step3Text.setTextColor(resources.getColor(R.color.transparent_dark_grey));
            } else if (state == 2) {
                // Setting step3Done satisfies the TIMER_STEP3_WAIT poll; both the success and the
                // failure branch of CONNECT_NETWORK_END mark step three complete.
                step3Done = true;
                step3Checked.showComplete();
                step3Text.setTextColor(resources.getColor(R.color.dark_grey));
            }
        } catch (Exception e) {
            Logger.logThrowable(TAG, e);
        } catch (Error e) {
            Logger.logThrowable(TAG, e);
        }
    }

    /**
     * 重置wifi状态
     */
    private void readArguments() {
        // Resets the cancel and connecting flags for a fresh pairing run.
        pairingCanceled = false;
        wifiConnecting = false;
        // Routes WifiAdmin's unregisterReceiver calls to the hosting activity, which is where this
        // fragment registers its receivers.
        wifiHelper = new WifiAdmin(getActivity()) {
            @Override
            public void unregisterReceiver(BroadcastReceiver broadcast) {
                getActivity().unregisterReceiver(broadcast);
            }
        };

        Bundle args = getArguments();
        if (args != null) {
            // WIFI_ACCESS_POINT carries the chosen network as JSON text with the SSID, password
            // and capabilities keys read later.
            String ssid = args.getString("WIFI_ACCESS_POINT");
            Logger.logError(TAG, ssid);
            try {
                accessPointJson = new JSONObject(ssid);
            } catch (JSONException e) {
                Logger.logThrowable(TAG, e);
            }
            wifiPassword = accessPointJson.optString("password");
        }
        // Clearing the shared handler means CONNECT_NETWORK_END is acted on only after
        // handleWifiEvent registers commandHandler on the xmpp_connected broadcast, or when
        // clientReady is true.
        HandlerHolder.getInstance().clearHandler();
    }

    /**
     * 注册广播事件监听
     */
    private void registerConnectReceiver() {
        // Listens for Wi-Fi network state changes and the xmpp_connected action, both handled by
        // handleWifiEvent; it is registered only after the device accepts the settings.
        Logger.logDebug(TAG, "initReceiver");

        receiverFilter = new IntentFilter();
        receiverFilter.addAction("com.galberex.action.xmpp_connected");
        receiverFilter.addAction("android.net.wifi.STATE_CHANGE");

        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleWifiEvent(context, intent);
            }
        };
        // Registered on the activity, so unregisterWifiReceiver must unregister it on the activity
        // as well.
        getActivity().registerReceiver(wifiReceiver, receiverFilter);
    }

    /**
     * 注销广播
     */
    private void unregisterWifiReceiver() {
        // Can be called from every exit path: the null check skips a second unregister, and any
        // exception from the platform is only logged.
        try {
            if (wifiReceiver != null) {
                getActivity().unregisterReceiver(wifiReceiver);
                wifiReceiver = null;
            }
        } catch (Exception e) {
            Logger.logThrowable(TAG, e);
        }
    }

    /**
     * wifi 连接状态处理
     *
     * @param context
     * @param intent
     */
    private void handleConnectApEvent(Context context, Intent intent) {
        // Fallback receiver after the device reports SETUP_CLIENT_FAIL: when the phone finishes
        // connecting to a network it opens a new socket client to the server IP with
        // connectHandler, then stops listening.
        String action = intent.getAction();
        Logger.logDebug(TAG, "handleConnectAPEvent, action = " + action);

        if (pairingCanceled) {
            Logger.logDebug(TAG, "handleConnectAPEvent, isCanceledPairing = " + pairingCanceled);
        } else {
            if (action.equals("android.net.wifi.STATE_CHANGE")) {
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    // 获取联网状态的NetWorkInfo对象
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    // 获取的State对象则代表着连接成功与否等状态
                    NetworkInfo.State state = networkInfo.getState();
                    Logger.logDebug(TAG, "handleConnectAPEvent, wifi state = " + state);

                    if (state.equals(NetworkInfo.State.CONNECTING)) {
                        wifiConnecting = true;
                    } else if (state.equals(NetworkInfo.State.CONNECTED)) {
                        // A CONNECTED state counts only after a CONNECTING one, so a state that
                        // was already CONNECTED when listening began does not start the socket
                        // client by itself.
                        if (wifiConnecting) {
                            String serverIp = AppUtils.getServerIp(context);
                            Logger.logError(TAG, "IP: " + serverIp);
                            O2obApplication.getInstance().startSocketClient(context, serverIp, connectHandler);
                            wifiConnecting = false;
                            wifiJoined = true;
                            // Unregistering here makes this a one-shot, so later reconnects do not
                            // start a second socket client.
                            unregisterWifiReceiver();
                        }
                    } else if (state.equals(NetworkInfo.State.DISCONNECTED)) {

                    }
                }
            } else if (action.equals("android.net.wifi.SCAN_RESULTS")) {

            }
        }
    }

    /**
     * 处理连接状态
     *
     * @param context
     * @param intent
     */
    private void handleWifiEvent(Context context, Intent intent) {
        // Main-path receiver; every event is ignored once pairing is canceled.
        String action = intent.getAction();
        Logger.logDebug(TAG, "handleEvent, action = " + action);
        if (pairingCanceled) {
            Logger.logDebug(TAG, "handleEvent, isCanceledPairing = " + pairingCanceled);
        } else {
            if (action.equals("android.net.wifi.STATE_CHANGE")) {
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    // 获取联网状态的NetWorkInfo对象
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    // 获取的State对象则代表着连接成功与否等状态
                    NetworkInfo.State state = networkInfo.getState();
                    Logger.logDebug(TAG, "handleEvent, wifi state = " + state);

                    if (state.equals(NetworkInfo.State.CONNECTING)) {
                        waitingWifiConnect = true;
                    } else if (state.equals(NetworkInfo.State.CONNECTED)) {
                        // Only a CONNECTED that follows a CONNECTING seen by this receiver moves
                        // on to step two.
                        if (waitingWifiConnect) {
                            onWifiConnected();
                        }
                    } else if (state.equals(NetworkInfo.State.DISCONNECTED)) {

                    }
                }
            } else if (action.equals("com.galberex.action.xmpp_connected")) {

                // Repeated xmpp_connected broadcasts after step two completes neither repost
                // success nor restart the countdown.
                if (!step2Checked.complete) {
                    Message msg = clientHandler.obtainMessage();
                    msg.what = 0;
                    msg.obj = MessageKeys.CONNECT_NETWORK_SUCCESS;

                    clientHandler.sendMessage(msg);
                    // Registering commandHandler in HandlerHolder is the condition clientHandler
                    // checks before acting on CONNECT_NETWORK_END; the 90-second deadline then
                    // restarts for step three.
                    HandlerHolder.getInstance().setHandler(commandHandler);
                    // 设置超时检查
                    startCountdown(90 * 1000);
                    Logger.logError(TAG, "O2obCommonValues.CONNECT_NETWORK_SUCCESS");
                }
            }
        }
    }


    /**
     * Reached from handleWifiEvent or from code 902 posted by checkApConnected; a repeat call
     * replaces the previous deadline instead of adding a second one.
     */
    private void onWifiConnected() {
        waitingWifiConnect = false;
        wifiJoined = true;
        // Completing step one sets wifiConnected, ending the TIMER_CLIENT_RECONNECT poll; step two
        // then spins while step three returns to idle.
        updateStep1Status(2);
        updateStep2Status(STATE_ACTIVE);

        // The 90-second countdown starts after this; if no success arrives before it expires,
        // ADDING_DEVICE_FAIL is shown.
        resetWifiState();
        // 设置超时检查
        startCountdown(90 * 1000);
    }


    /**
     * 超时定步骤
     *
     * @param timeout
     */
    private void startCountdown(int timeout) {
        // Keeps at most one countdown: the old task is cancelled before a new one of timeout
        // milliseconds replaces it, e.g. 90 * 1000 gives 90000 ms. On expiry it shows the generic
        // add-device failure.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        countdownTimer = new DelayedTask(timeout) {
            @Override
            public void onTimeout() {
                showAddDeviceFailure(MessageKeys.ADDING_DEVICE_FAIL);
            }
        };
    }

    /**
     * 计时器相关配置
     *
     * @param timerId
     * @param maxCount
     * @param intervalMillis
     * @param timeoutWhat
     */
    private void startTimer(final int timerId, int maxCount, int intervalMillis, final int timeoutWhat) {
        // One polling timer serves the whole fragment, so starting a new phase stops the previous
        // one. The task ticks up to maxCount times every intervalMillis, e.g. 30 × 1000 ms for the
        // device reply and 12 × 5000 ms = 60 s for the Wi-Fi phases.
        if (timer != null) {
            timer.stop();
        }
        timer = new RepeatingTask() {
            @Override
            public void onTick() {

                boolean succeeded = false;
                Logger.logDebug(TAG, "timerCheck, which= " + timerId);

                // Each timer id maps to the flag set elsewhere when its phase succeeds; the AP
                // check instead runs checkApConnected on every tick.
                if (timerId == TIMER_CLIENT_CONNECT) {
                    succeeded = clientConnected;
                } else if (timerId == TIMER_AP_CHECK) {
                    succeeded = checkApConnected();
                    apConnected = succeeded;
                } else if (timerId == TIMER_CLIENT_RECONNECT) {
                    succeeded = wifiConnected;
                    if (!wifiJoined) {
                        Logger.logError(TAG, "连接wifi");
                    }

                } else if (timerId == TIMER_STEP2_WAIT) {
                    succeeded = reconnectSucceeded;
                    if (!wifiJoined) {
                        Logger.logDebug(TAG, "重连wifi");
                    }
                } else if (timerId == TIMER_STEP3_WAIT) {
                    succeeded = step3Done;
                }

                // Success only stops polling; the next step is driven by the code that set the
                // flag.
                if (succeeded) {
                    stop();
                    Logger.logDebug(TAG, "timerCheck succeed(time check exit): " + timerId);
                }

            }

            @Override
            public void onFinish() {
                stop();
                Logger.logDebug(TAG, "timeout, doTimeOutWork");
                commandHandler.obtainMessage(timeoutWhat).sendToTarget();
            }
        };

        timer.start(maxCount, intervalMillis);
    }

    /**
     * Each positive check also posts code 902, which commandHandler turns into onWifiConnected, so
     * a passing AP check advances to step two.
     */
    private boolean checkApConnected() {
        boolean result;
        if (AppConfig.getInstance().checkAuthentication(context)) {
            commandHandler.sendEmptyMessage(902);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Does nothing when no timer has been started.
     */
    private void cancelTimerCheck() {
        Logger.logDebug(TAG, "cancelTimerCheck");
        if (timer != null) {
            timer.stop();
        }
    }

    /**
     * wifi 连接状态处理回调
     */
    private Handler connectHandler = new Handler() {
        // Receives socket client results on the fallback path started by handleConnectApEvent: a
        // successful setup is answered with SOCKET_CLIENT_READY, and a server-ready reply or a
        // failure ends on a failure page.
        @Override
        public void handleMessage(Message msg) {
            Logger.logDebug(TAG, "mClientReconnectAPHandler, msg.what = " + msg.what);
            Logger.logDebug(TAG, "mClientReconnectAPHandler, msg.obj = " + msg.obj);

            if (pairingCanceled) {
                Logger.logDebug(TAG, "mClientReconnectAPHandler, isCanceledPairing = " + pairingCanceled);
            } else {
                switch (msg.what) {
                    case 0:
                        if (((String) msg.obj).equals(MessageKeys.SETUP_CLIENT_SUCCESS)) {
                            Logger.logDebug(TAG, "setup client success.");
                            O2obApplication.getInstance().getSocketClientHandler().sendMessage(MessageKeys.SOCKET_CLIENT_READY);
                        } else if (((String) msg.obj).equals(MessageKeys.SOCKET_SERVER_READY)) {
                            // reconnectSucceeded satisfies the TIMER_STEP2_WAIT poll, and
                            // showConnectFail(true) passes the reconnect flag on to the failure
                            // page.
                            reconnectSucceeded = true;
                            showConnectFail(true);
                        }
                        break;
                    case 1:
                        if (((String) msg.obj).equals(MessageKeys.SETUP_CLIENT_FAIL)) {
                            showConnectFail(false);
                        } else if (((String) msg.obj).equals(MessageKeys.CONNECT_NETWORK_END)) {
                            showAddDeviceFailure(MessageKeys.ADDING_DEVICE_FAIL);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };


    /**
     * Package-visible and handed to HandlerHolder on xmpp_connected, so messages can come from
     * outside this fragment; it also receives timer timeouts and code 902. It does not check
     * pairingCanceled.
     */
    Handler commandHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 902: // 第一次wifi连接成功，则进行云端登录
                    onWifiConnected();
                    break;
                case TIMEOUT_WIFI_CONNECT:
                    showWifiConnectFail();
                    break;
                case TIMEOUT_STEP2:
                    showConnectFail(false);
                    break;
                case TIMEOUT_STEP3:
                    onDeviceFailure();
                    break;
                case 901:

                    // Code 901 carries JSON text with a STATUS field: 0 becomes what 0 and any
                    // other value what 1, forwarded to clientHandler as CONNECT_NETWORK_END after
                    // 2000 ms. A missing STATUS reads as 0 through optInt, and unparsable text
                    // leaves what at the obtained message's 0, so both take the success path.
                    Message message = clientHandler.obtainMessage();
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        int state = json.optInt("STATUS");
                        if (state == 0) {
                            message.what = 0;
                        } else {
                            message.what = 1;
                        }
                    } catch (JSONException e) {
                        Logger.logThrowable(TAG, e);
                    }
                    message.obj = MessageKeys.CONNECT_NETWORK_END;
                    clientHandler.sendMessageDelayed(message, 2000);
                    break;
                case TIMEOUT_CLIENT_CONNECT:
                    showDeviceNotFound();
                    break;
                default:
                    break;
            }
        }
    };

    private Handler clientHandler = new Handler() {
        // Receives the device's socket replies and the results forwarded from commandHandler.
        // Replies are matched with contains, so a text embedding a key triggers that branch,
        // checked in the order written.
        @Override
        public void handleMessage(Message msg) {
            String obj = (String) msg.obj;
            Logger.logDebug(TAG, "mClientHandler, msg.what = " + msg.what);
            Logger.logDebug(TAG, "mClientHandler, msg.obj = " + msg.obj);

            if (pairingCanceled) {
                Logger.logDebug(TAG, "mClientHandler, isCanceledPairing = " + pairingCanceled);
            } else {
                switch (msg.what) {
                    case 0: {
                        if (obj.contains(MessageKeys.START_WIFI_SETTING)) {
                            // Setting clientConnected ends the TIMER_CLIENT_CONNECT poll; the
                            // receiver is registered before connectNetwork enables networks so the
                            // state changes it causes reach handleWifiEvent.
                            clientConnected = true;
                            // 取消超时检测
                            // 连接wifi
                            O2obApplication.getInstance().stopSocketClient();
                            registerConnectReceiver();
                            connectNetwork();

                        } else if (obj.contains(MessageKeys.SETUP_CLIENT_SUCCESS)) {
                            O2obApplication.getInstance().getSocketClientHandler().sendMessage(MessageKeys.SOCKET_CLIENT_READY);
                        } else if (obj.contains(MessageKeys.SOCKET_SERVER_READY)) {
                            O2obApplication.getInstance().getSocketClientHandler().sendMessage(MessageKeys.TEST_INTERNET_START);
                        } else if (obj.contains(MessageKeys.CONNECT_NETWORK_SUCCESS)) {
                            // Completing step two also makes any later updateStep1Status call
                            // force step one complete.
                            updateStep2Status(2);
                            updateStep3Status(STATE_ACTIVE);
                        } else if (obj.contains(MessageKeys.CONNECT_NETWORK_END)) {

                            // The check and clearHandler run together under the fragment's lock;
                            // after the clear, a repeated CONNECT_NETWORK_END finds no handler and
                            // is ignored unless clientReady is true.
                            synchronized (WifiConnectFragment.this) {
                                if ((HandlerHolder.getInstance().getHandler() != null) || clientReady) {
                                    clearPairingState();
                                    HandlerHolder.getInstance().clearHandler();
                                    updateStep3Status(2);
                                    countdownTimer.cancel();
                                    onConnectSuccess();
                                }
                            }
                        }
                        break;
                    }
                    case 1: {
                        // Setup failure switches to the fallback receiver path in
                        // onNetworkConnectResult.
                        if (((String) msg.obj).equals(MessageKeys.SETUP_CLIENT_FAIL)) {
                            onNetworkConnectResult(false);
                        } else if (((String) msg.obj).equals(MessageKeys.CONNECT_NETWORK_END)) {
                            // A failure result counts only once commandHandler is registered; step
                            // three is still marked complete before the failure page replaces this
                            // fragment.
                            if ((HandlerHolder.getInstance().getHandler() != null)) {
                                updateStep3Status(2);
                                countdownTimer.cancel();
                                showAddDeviceFailure(MessageKeys.ADDING_DEVICE_FAIL);
                            }

                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    /**
     * 连接指向wifi
     */
    private void connectNetwork() {
        // If any network listed in WIFI_LIST_CONTENT is already saved on the phone, all saved
        // networks are enabled and the timer waits for step one; otherwise the timer runs the AP
        // authentication check every 5 s. Both phases give up after 12 ticks, about one minute.
        Logger.logDebug(TAG, "connect Network");
        try {
            if (isTargetWifiSaved()) {
                wifiHelper.enableAllNetworks();
                startTimer(TIMER_CLIENT_RECONNECT, 12, 5000, TIMEOUT_WIFI_CONNECT); // 1min
            } else {
                startTimer(TIMER_AP_CHECK, 12, 5000, TIMEOUT_AP_CHECK); // 1min
            }
        } catch (Exception e) {
            Logger.logThrowable(TAG, e);
        }
    }

    /**
     * 构建家庭wifi信息
     */
    private String buildAccessPointJson() {
        // Serializes the SSID, password, a security type derived from the capabilities text, and
        // the username field as the device id. If a setter throws, the exception is logged and the
        // partly filled object is still serialized.
        AccessPointInfo info = new AccessPointInfo();
        try {
            info.setSSID(accessPointJson.optString("SSID"));
            info.setPassword(wifiPassword);
            info.setSecureType(WifiAdmin.securityTypeOf(accessPointJson.optString("capabilities")));
            info.setDeviceId(username);
        } catch (Exception e) {
            Logger.logThrowable(TAG, e);
        }
        return new Gson().toJson(info);
    }

    /**
     * 发送家庭wifi到智能设备端
     */
    private void sendWifiToDevice() {
        Logger.logDebug(TAG, "sendHomeWifiToDevice");
        String accessPoint = buildAccessPointJson();
        // Without a socket client handler nothing is sent, yet step one still spins and the
        // 30-tick timer still runs, ending on the device-not-found page unless clientConnected
        // gets set.
        if (O2obApplication.getInstance().getSocketClientHandler() != null) {
            Logger.logDebug(TAG, "setProductWifi， O2obApplication.getInstance().getSocketClientHandler() != null");
            // clientHandler is attached before sending so the device's reply is delivered to it.
            O2obApplication.getInstance().getSocketClientHandler().setHandler(clientHandler);
            O2obApplication.getInstance().getSocketClientHandler().sendMessage(accessPoint);
        }

        updateStep1Status(STATE_ACTIVE);
        startTimer(TIMER_CLIENT_CONNECT, 30, 1000, TIMEOUT_CLIENT_CONNECT); // 30s

    }

    /**
     * 智能设备-》家庭网络 连接结果
     *
     * @param result
     */
    private void onNetworkConnectResult(boolean result) {
        // On false, replaces any current receiver with one for Wi-Fi state changes handled by
        // handleConnectApEvent, then looks for the device access point in the activity's intent;
        // with no such bundle it goes straight to the connect-fail page.
        Logger.logDebug(TAG, "networkConnectResult, networkResult= " + result);

        if (result) {
            O2obApplication.getInstance().stopSocketClient();
            onConnectSuccess();
        } else {
            O2obApplication.getInstance().stopSocketClient();
            // Only STATE_CHANGE is registered here; the xmpp_connected action is not part of this
            // path.
            receiverFilter = new IntentFilter();
            receiverFilter.addAction("android.net.wifi.STATE_CHANGE");

            // The old receiver is removed first so the field can hold the new one.
            unregisterWifiReceiver();
            Logger.logDebug(TAG, "mReceiver == null, create it");
            wifiReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleConnectApEvent(context, intent);
                }
            };
            getActivity().registerReceiver(wifiReceiver, receiverFilter);

            Intent remoteData = getActivity().getIntent();
            Bundle remoteBundle = remoteData.getBundleExtra("com.galberex.hp.WIFI_ACCESS.DEVICE");

            if (remoteBundle != null) {
                Logger.logDebug(TAG, "get device_ap_data to reconnect");
                scanResult = remoteBundle.getParcelable("WIFI_ACCESS_POINT");
                deviceSsid = remoteBundle.getString(MessageKeys.ENTRY_KEY);
                if (scanResult != null) {
                }
            } else {
                showConnectFail(false);
            }
        }
    }

    /**
     * 静默智能配置成功时，重置状态
     */
    private void clearPairingState() {
        // Removes and then adds the contact named by pendingMessage through OpenFireManager, in
        // that order.
        OpenFireManager.removeFriend(AppConfig.getInstance().pendingMessage);
        OpenFireManager.addFriend(AppConfig.getInstance().pendingMessage);
    }

    /**
     * True when any SSID in the WIFI_LIST_CONTENT JSON array equals a saved configuration's SSID
     * with quotes stripped, since Android stores SSIDs wrapped in quotes. The labeled break leaves
     * both loops on the first match. Any exception, such as a missing list, bad JSON or an entry
     * without SSID, yields false.
     */
    private boolean isTargetWifiSaved() {
        boolean targetWifiSaved = false;
        try {
            List<WifiConfiguration> confiList = wifiHelper.getConfiguredNetworks();
            String wifiInfo = getArguments().getString("WIFI_LIST_CONTENT");
            JSONArray jArray = new JSONArray(wifiInfo);
            List<JSONObject> wifiList = new ArrayList<JSONObject>();
            for (int i = 0; i < jArray.length(); i++) {
                wifiList.add(jArray.optJSONObject(i));
            }
            outer:
            for (JSONObject jsonInfo : wifiList) {
                for (WifiConfiguration configuration : confiList) {
                    String ssid = configuration.SSID.replace("\"", "");
                    String stateSSid = jsonInfo.getString("SSID");
                    if (ssid.equals(stateSSid)) {
                        targetWifiSaved = true;
                        break outer;
                    }
                }
            }

        } catch (Exception e) {
            Logger.logThrowable(TAG, e);
        }
        return targetWifiSaved;
    }

    private void onConnectSuccess() {
        O2obApplication.getInstance().stopSocketClient();
        showSuccessPage();
    }

    /**
     * 重新恢复默认状态
     */
    private void resetWifiState() {
        // clear login status.
        OpenFireManager.loggingIn = false;
        AppConfig.getInstance().autoReconnect = true;
        // The keep-alive starts only when not already running, so repeated calls do not start it
        // twice.
        if (!XmppConnecManager.getInstance().isKeepAliveRunning()) {
            XmppConnecManager.getInstance().startKeepAlive();
        }
    }

    private void onDeviceFailure() {
        showDeviceNotFound();
    }


    /**
     * 家庭网络连接失败
     */
    private void showWifiConnectFail() {
        Logger.logDebug(TAG, "wifiConnectFail");
        // Each failure page stops the socket client and receiver, then replaces this fragment with
        // ConnectFailFragment using the current arguments plus a failure key; this one also sets
        // the reconnect flag to true.
        O2obApplication.getInstance().stopSocketClient();
        unregisterWifiReceiver();

        ConnectFailFragment destination = new ConnectFailFragment();
        Bundle argument = getArguments();
        argument.putString(MessageKeys.CONNECT_FAIL_ITEM, MessageKeys.WIFI_CONNECT_FAIL);
        argument.putBoolean(MessageKeys.RECONNECT_AP_RESULT_IF_NETWORK_FAIL, true);
        destination.setArguments(argument);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
        transaction.replace(R.id.fragment_container, destination);
        transaction.addToBackStack(null);
        // commitAllowingStateLoss lets the switch happen even after the activity's state was
        // saved, since these calls come from timers, handlers and broadcasts.
        transaction.commitAllowingStateLoss();
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 智能设备-》家庭网络 失败
     */
    private void showConnectFail(boolean isSetupNetwork) {
        // isSetupNetwork becomes the reconnect flag: true after the fallback server-ready reply,
        // false on setup failure or a step-two timeout.
        Logger.logDebug(TAG, "enterInConnectFailActivity");
        O2obApplication.getInstance().stopSocketClient();
        unregisterWifiReceiver();

        ConnectFailFragment destination = new ConnectFailFragment();
        Bundle argument = getArguments();
        argument.putString(MessageKeys.CONNECT_FAIL_ITEM, MessageKeys.NETWORK_CONNECT_FAIL);
        argument.putBoolean(MessageKeys.RECONNECT_AP_RESULT_IF_NETWORK_FAIL, isSetupNetwork);
        destination.setArguments(argument);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
        transaction.replace(R.id.fragment_container, destination);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 添加节点失败
     */
    private void showAddDeviceFailure(String item) {
        // Used by the countdown and by failure results; item names the failure and no reconnect
        // flag is added.
        Logger.logDebug(TAG, "addDeviceFailure");
        O2obApplication.getInstance().stopSocketClient();
        unregisterWifiReceiver();

        ConnectFailFragment destination = new ConnectFailFragment();
        Bundle argument = getArguments();
        argument.putString(MessageKeys.CONNECT_FAIL_ITEM, item);
        destination.setArguments(argument);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
        transaction.replace(R.id.fragment_container, destination);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 未搜索到指定设备的wifi
     */
    private void showDeviceNotFound() {
        // Reached when the device does not answer within the first 30-tick poll, and from
        // TIMEOUT_STEP3 through onDeviceFailure.
        Logger.logDebug(TAG, "enterInConnectFailActivity");
        O2obApplication.getInstance().stopSocketClient();
        unregisterWifiReceiver();

        ConnectFailFragment destination = new ConnectFailFragment();
        Bundle argument = getArguments();
        argument.putString(MessageKeys.CONNECT_FAIL_ITEM, MessageKeys.AP_CONNECT_FAIL);
        destination.setArguments(argument);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
        transaction.replace(R.id.fragment_container, destination);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 智能配置成功显示添加摄像头界面
     */
    private void showSuccessPage() {
        try {
            // Hands this fragment's arguments, including the access point, on to
            // AddDeviceFragment; exceptions during the transaction are only logged.
            AddDeviceFragment destination = new AddDeviceFragment();
            destination.setArguments(getArguments());
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
            transaction.replace(R.id.fragment_container, destination);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } catch (Exception e) {
            Logger.logThrowable(TAG, e);
        }
    }


}
