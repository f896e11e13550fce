/*
 * Runs the middle stage of device pairing as three on-screen steps. Step 1 checks that the phone
 * is joined to the access point named in the QR payload. Step 2 exchanges messages with the device
 * through the application's message client. Step 3 hands the collected Wi-Fi list to
 * WifiListFragment. initPairingFlow starts step 1 and checks the SSID one second later: a match
 * sets up the message client with clientHandler as its handler, and a mismatch opens
 * ConnectFailFragment. clientHandler answers each device reply and starts a RepeatingTask that
 * watches step2Done; if the task reaches onFinish, timerHandler opens the failure page.
 * isCanceledPairing, set by the confirmed cancel and by onDestroy, makes the delayed check and
 * clientHandler ignore anything that arrives later.
 */
package com.galberex.hp.fragment;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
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
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.constant.MessageKeys;
import com.galberex.hp.core.wifi.WifiAdmin;
import com.galberex.hp.util.AppUtils;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.timer.RepeatingTask;
import com.galberex.hp.view.SpannerImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PairingConnectProductFragment extends BaseFragment {
    private WifiAdmin wifiMonitor;
    /**
     * The tick of the RepeatingTask started in startTimerCheck reads these step flags by timer id,
     * and it stops the task once the flag it watches is true.
     */
    private boolean step1Done = false;
    private boolean step3Done = false;
    private RepeatingTask connectTimer;
    private IntentFilter wifiIntentFilter;
    private TextView step1Text, step2Text, step3Text, titleText;
    private SpannerImageView step1Check, step2Check, step3Check;
    private View rootView;
    private ImageView rightButton;
    /**
     * Set on a confirmed cancel and in onDestroy, and reset to false only by initPairingFlow.
     */
    private boolean isCanceledPairing;
    /**
     * The activity is captured in onCreateView. Dialogs, fragment transactions and finish all go
     * through this field rather than through a fresh getActivity() call.
     */
    private FragmentActivity activity2;
    /**
     * The timer ids select which step flag a tick checks. The two timeout codes are the what
     * values posted to timerHandler, and both lead to the same failure page.
     */
    private final int timerStep1Id = 1001;
    private final int timerStep2Id = 1002;
    private final int timerStep3Id = 1003;
    private final int msgTimeoutConnect = 2001;
    private final int msgTimeoutWifi = 2002;
    /**
     * The updateStep methods read 0 as reset (check hidden, grey text), 1 as in progress (spinner,
     * grey text) and 2 as done (check mark, blue text).
     */
    private final int stateReset = 0;
    private final int stateProgress = 1;
    private final int stateIdle = 0;
    private final int stateActive = 1;
    private final int stateDone = 2;
    private boolean step2Done = false;
    /**
     * Device reply chunks are appended here in arrival order until one arrives with a non-zero
     * isEnd. The joined text is then passed on as WIFI_LIST_CONTENT.
     */
    private StringBuffer responseBuffer = new StringBuffer();

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the shared reply counter. Each SOCKET_SERVER_READY reply adds one, and
        // sendWifiInfo sends the current value: setup success sends 0, and after the first chunk
        // the next request carries 1.
        AppConfig.getInstance().status=0;
        Logger.logError("PairingConnectProduct", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         activity2 = getActivity();
        rootView = inflater.inflate(R.layout.pairing_connect_product, container, false);
        initViews();
        bindListeners();
        // initPairingFlow posts work that updates the step views, so it has to follow initViews.
        initPairingFlow();
        return rootView;
    }

    public void initViews() {
        //不显示顶部左侧按钮
        rootView.findViewById(R.id.common_title_button_left).setVisibility(View.GONE);

        titleText = (TextView) rootView.findViewById(R.id.common_title_name);
        titleText.setText(R.string.menu_add_dev);

        rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);

        // The three step rows are built from the same layout, so each row's check and text are
        // looked up inside that row rather than from rootView.
        LinearLayout step1 = (LinearLayout) rootView.findViewById(R.id.pairing_product_connect_step1);
        step1Check = (SpannerImageView) step1.findViewById(R.id.pairing_step_checked);

        step1Text = (TextView) step1.findViewById(R.id.pairing_step_text);
        step1Text.setText(R.string.pairing_connect_product_step1);

        LinearLayout step2 = (LinearLayout) rootView.findViewById(R.id.pairing_product_connect_step2);
        step2Check = (SpannerImageView) step2.findViewById(R.id.pairing_step_checked);

        step2Text = (TextView) step2.findViewById(R.id.pairing_step_text);
        step2Text.setText(R.string.pairing_connect_product_step2);

        LinearLayout step3 = (LinearLayout) rootView.findViewById(R.id.pairing_product_connect_step3);
        step3Check = (SpannerImageView) step3.findViewById(R.id.pairing_step_checked);

        step3Text = (TextView) step3.findViewById(R.id.pairing_step_text);
        step3Text.setText(R.string.pairing_connect_product_step3);

        rightButton.setVisibility(View.VISIBLE);
    }

    public void bindListeners() {
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> message = new HashMap<String, String>();
                message.put("title", getResources().getString(R.string.message_dialog_system_alert));
                message.put("content", getResources().getString(R.string.confirm_calcel_device_title));
                // On confirm, the cancel flag is set first so that a pending delayed check or
                // client message is ignored. Then the timer is stopped and the message client is
                // reset before the activity closes.
                DialogHelper.showConfirmDialog(activity2, message, true, new TimeoutCallback() {
                    @Override
                    public void onStatus(boolean status) {
                        if (status) {
                            isCanceledPairing = true;
                            cancelTimer();
                            O2obApplication.getInstance().resetMessageClient();

                            AppConfig.getInstance().muted = false;
                            activity2.finish();
                            activity2.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                        }
                    }
                });
            }
        });
    }

    public void initPairingFlow() {
        isCanceledPairing = false;
        OpenFireManager.disconnect();
        wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        wifiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The anonymous subclass routes unregisterReceiver(BroadcastReceiver) to activity2.
        wifiMonitor = new WifiAdmin(activity2) {

            @Override
            public void unregisterReceiver(BroadcastReceiver receiver) {
                activity2.unregisterReceiver(receiver);
            }
        };
        updateStep1(stateProgress);
        // Checks the connected SSID one second after the flow starts, unless the pairing was
        // cancelled or the page has gone by then. Only a JSONException is caught; it is logged and
        // step 1 keeps spinning.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isCanceledPairing) return;
                WifiInfo wifiInfo = null;
                try {
                    wifiInfo = wifiMonitor.getWifiManager().getConnectionInfo();
                    String content=getArguments().getString("QRCodeContent");
                    JSONObject obj = new JSONObject(content);
                    String apName = obj.optString("WIFI_AP_TAG");
                    // The connected SSID is reported inside double quotes, so they are removed
                    // before comparing: an SSID reported as "AP1" becomes AP1 and must match
                    // WIFI_AP_TAG exactly. A payload without WIFI_AP_TAG gives an empty name,
                    // which fails the check for any non-empty SSID.
                    if (!wifiInfo.getSSID().replace("\"", "").equals(apName)) {
                        showConnectWifiFail();
                    } else {
                        AppConfig.getInstance().autoReconnect = false;
                        updateStep1(stateDone);
                        updateStep2(stateProgress);
                        String serverIp = AppUtils.getServerIp(activity2);
                        // The setup result comes back through clientHandler, so step 2 moves on
                        // only from there.
                        O2obApplication.getInstance().setupClient(activity2, serverIp, clientHandler);
                    }
                } catch (JSONException e) {
                    Logger.logThrowable("PairingConnectProduct", e);
                }
            }
        }, 1000);
    }

    /**
     * Handles message-client events only while pairing is not cancelled. what 0 carries either the
     * setup-success key or a device reply in JSON that contains SOCKET_SERVER_READY. what 1 with
     * SETUP_CLIENT_FAIL opens the failure page. Any other what value or text is ignored.
     */
    private Handler clientHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.logError("PairingConnectProduct", "mClientHandler, msg.what = " + msg.what);
            Logger.logError("PairingConnectProduct", "mClientHandler, msg.obj = " + msg.obj);
            if (isCanceledPairing) {
                Logger.logError("PairingConnectProduct", "mClientHandler, isCanceledPairing = "
                        + isCanceledPairing);
            } else {
                switch (msg.what) {
                    case 0:
                        if (((String) msg.obj).equals(MessageKeys.SETUP_CLIENT_SUCCESS)) {
                            Logger.logError("PairingConnectProduct", "setup client success.");
                            // After setup succeeds, the first ready message is sent with status 0
                            // and the step-2 timer starts with arguments 10 and 1000. If the task
                            // reaches onFinish before step2Done is set, msgTimeoutWifi opens the
                            // failure page.
                            sendWifiInfo();
                            startTimerCheck(timerStep2Id, 10, 1000, msgTimeoutWifi);
                        } else if (((String) msg.obj).contains(MessageKeys.SOCKET_SERVER_READY)) {
                            // The counter is raised before parsing. A reply with no data field
                            // still advances it, but its JSONException is only logged and no
                            // further request follows.
                            AppConfig.getInstance().status ++;
                            try {
                                JSONObject response = new JSONObject(msg.obj.toString());
                                // optInt gives 0 when isEnd is missing or not a number, so such a
                                // reply counts as a middle chunk and triggers another request.
                                int isEnd=response.optInt("isEnd");
                                Logger.logError("PairingConnectProduct",response.getString("data"));
                                if (isEnd==0) {//结束标志
                                    responseBuffer.append(response.getString("data"));
                                    // Each middle chunk is stored and answered with another ready
                                    // message that carries the new count.
                                    sendWifiInfo();
                                } else {
                                    responseBuffer.append(response.getString("data"));
                                    // Setting step2Done lets the next tick stop the step-2 task,
                                    // so no timeout follows.
                                    step2Done = true;
                                    updateStep2(stateDone);
                                    updateStep3(stateProgress);
                                    // Step 3 shows its spinner for 2000 ms. It is then marked done
                                    // and the list is handed on; any exception in this block is
                                    // only logged.
                                    clientHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                updateStep3(stateDone);
                                                Bundle args;
                                                // Reuses the existing arguments Bundle when there is
                                                // one, so QRCodeContent and the other keys travel on
                                                // together with the new list key.
                                                if (getArguments() == null) {
                                                    args = new Bundle();
                                                } else {
                                                    args = getArguments();
                                                }
                                                args.putString("WIFI_LIST_CONTENT", responseBuffer.toString());
                                                WifiListFragment fragment = new WifiListFragment();
                                                fragment.setArguments(args);

                                                FragmentManager fragmentManager = activity2.getSupportFragmentManager();
                                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                                // Only the enter and exit animations are set, so
                                                // popping back to this page plays no custom
                                                // animation.
                                                transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                                                transaction.replace(R.id.fragment_container, fragment);
                                                transaction.addToBackStack(null);
                                                transaction.commitAllowingStateLoss();
                                                activity2.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                            } catch (Exception e) {
                                                Logger.logThrowable("PairingConnectProduct", e);
                                            }
                                        }
                                    }, 2000);
                                }
                            } catch (JSONException e) {
                                Logger.logThrowable("PairingConnectProduct", e);
                            }
                        }
                        break;
                    case 1:
                        if (((String) msg.obj).equals(MessageKeys.SETUP_CLIENT_FAIL)) {
                            showConnectProductFail();
                        }
                        break;
                }
            }
        }
    };

    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.logError("PairingConnectProduct", "mTimerHandler, msg.what= " + msg.what);
            switch (msg.what) {
                case msgTimeoutWifi:
                    showConnectProductFail();
                    break;
                case msgTimeoutConnect:
                    showConnectProductFail();
                    break;
            }
        }

    };

    @Override
    public void onStop() {
        super.onStop();
        Logger.logError("PairingConnectProduct", "onStop");
        // Stops only the Wi-Fi receiver and scanning; the timer runs on until onDestroy and the
        // message client is left running.
        if (wifiMonitor != null) {
            wifiMonitor.unregisterReceiver();
            wifiMonitor.stopScanning();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logError("PairingConnectProduct", "onDestroy");
        // Leaving the page ends its pairing as a confirmed cancel does.
        isCanceledPairing = true;
        cancelTimer();
    }

    /**
     * Logs the fragment on every call. Only the done state sets step1Done, and a state value other
     * than 0, 1 or 2 changes nothing.
     */
    private void updateStep1(int state) {
        Logger.logError("PairingConnectProduct", toString());
        Resources resources = getResources();
        if (state == stateReset) {
            step1Check.hide();
            step1Text.setTextColor(resources.getColor(R.color.transparent_dark_grey));
        } else if (state == stateProgress) {
            step1Check.showSpinner();
            step1Text.setTextColor(resources.getColor(R.color.transparent_dark_grey));
        } else if (state == stateDone) {
            step1Done = true;
            step1Check.showComplete();
            step1Text.setTextColor(resources.getColor(R.color.deep_blue));
        }
    }

    /**
     * Uses the same three states as updateStep1 but sets no flag; step2Done is set in
     * clientHandler instead.
     */
    private void updateStep2(int state) {
        Logger.logError("PairingConnectProduct", toString());
        Resources resources = getResources();
        if (state == stateReset) {
            step2Check.hide();
            step2Text.setTextColor(resources.getColor(R.color.transparent_dark_grey));
        } else if (state == stateProgress) {
            step2Check.showSpinner();
            step2Text.setTextColor(resources.getColor(R.color.transparent_dark_grey));
        } else if (state == stateDone) {
            step2Check.showComplete();
            step2Text.setTextColor(resources.getColor(R.color.deep_blue));
        }
    }

    private void updateStep3(int state) {
        Logger.logError("PairingConnectProduct", toString());
        Resources resources = getResources();
        if (state == stateReset) {
            step3Check.hide();
            step3Text.setTextColor(resources.getColor(R.color.transparent_dark_grey));
        } else if (state == stateProgress) {
            step3Check.showSpinner();
            step3Text.setTextColor(resources.getColor(R.color.transparent_dark_grey));
        } else if (state == stateDone) {
            step3Check.showComplete();
            step3Text.setTextColor(resources.getColor(R.color.deep_blue));
        }
    }

    /**
     * Resets the message client, then replaces this page with ConnectFailFragment marked
     * AP_CONNECT_FAIL. It runs on setup failure and on either timeout, and because the swap goes
     * on the back stack, Back returns to this page.
     */
    private void showConnectProductFail() {
        Logger.logError("PairingConnectProduct", "enterInConnectFailActivity");
        O2obApplication.getInstance().resetMessageClient();
        ConnectFailFragment fragment = new ConnectFailFragment();
        Bundle args;
        if (getArguments() == null) {
            args = new Bundle();
        } else {
            args = getArguments();
        }
        args.putString(MessageKeys.CONNECT_FAIL_ITEM, MessageKeys.AP_CONNECT_FAIL);
        fragment.setArguments(args);

        FragmentManager fragmentManager = activity2.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        activity2.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Sends one comma-joined line made of the ready key, the current reply count and the
     * configured server host, for example key,0,host after setup and key,1,host after the first
     * chunk.
     */
    private void sendWifiInfo() {
        O2obApplication.getInstance().getMessageClient().sendMessage(MessageKeys.SOCKET_CLIENT_READY + "," +AppConfig.getInstance().status+","+ServerConfig.getInstance().serverHost);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //开跑定时器
    private void startTimerCheck(final int timerId, int startDelay, int interval, final int
            timeoutMessage) {
        // Only one task is kept at a time; an earlier task is stopped before the new one replaces
        // it.
        if (connectTimer != null) {
            connectTimer.stop();
        }
        connectTimer = new RepeatingTask() {

            @Override
            public void onTick() {
                // Each tick reads the flag of the step this timer watches. An unknown id leaves
                // status false, so such a task ends only through onFinish.
                boolean status = false;
                Logger.logError("PairingConnectProduct", "timerCheck, which= " + timerId);
                if (timerId == timerStep1Id) {
                    status = step1Done;
                } else if (timerId == timerStep2Id) {
                    status = step2Done;
                } else if (timerId == timerStep3Id) {
                    status = step3Done;
                }
                if (status) {
                    this.stop();
                    Logger.logError("PairingConnectProduct", "timerCheck succeed(time check exit): "
                            + timerId);
                } else {
                    Logger.logError("PairingConnectProduct", "timerCheck ... " + timerId);
                }
            }

            @Override
            public void onFinish() {
                this.stop();
                Logger.logError("PairingConnectProduct", "Connect product failed.");
                // Posts timeoutMessage to timerHandler, which turns it into the failure page.
                timerHandler.obtainMessage(timeoutMessage).sendToTarget();
            }
        };
        connectTimer.start(startDelay, interval);
    }

    /**
     * Does the same as showConnectProductFail but marks the failure AP_SEARCH_FAIL. It is reached
     * when the connected SSID does not match the access point name from the QR payload.
     */
    protected void showConnectWifiFail() {
        Logger.logError("PairingConnectProduct", "connectWifiFailActivity");
        O2obApplication.getInstance().resetMessageClient();

        ConnectFailFragment fragment = new ConnectFailFragment();
        Bundle args;
        if (getArguments() == null) {
            args = new Bundle();
        } else {
            args = getArguments();
        }
        args.putString(MessageKeys.CONNECT_FAIL_ITEM, MessageKeys.AP_SEARCH_FAIL);
        fragment.setArguments(args);

        FragmentManager fragmentManager = activity2.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        activity2.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    private void cancelTimer() {
        Logger.logError("PairingConnectProduct", "cancelTimerCheck");
        // Does nothing when no timer has been started yet, for example when the user cancels
        // before setup succeeds.
        if (connectTimer != null) {
            connectTimer.stop();
        }
    }
}
