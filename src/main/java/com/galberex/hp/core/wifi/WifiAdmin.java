/*
 * Wraps WifiManager to switch Wi-Fi on, run scans and read configured networks, and leaves
 * receiver unregistration to a subclass. An inner Handler drives a repeating scan loop.
 * resumeScanning queues message 0, each run calls scan and requeues itself after 5 s, and
 * pauseScanning or three failed scans in a row end the loop. wifiStateReceiver restarts that loop
 * on RSSI changes and stores fresh results on SCAN_RESULTS. The state field makes
 * unregisterReceiver call the subclass hook only from the started or scanning state.
 */
package com.galberex.hp.core.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.galberex.hp.R;
import com.galberex.hp.util.Logger;

import java.util.List;
import java.util.TimerTask;

public abstract class WifiAdmin {

    public static final int[] ENCRYPTED_STATE_SET = new int[]{R.attr.state_encrypted};
    public static final int[] EMPTY_STATE_SET = new int[]{};
    private final int stateStarted = 1001;
    private final int stateScanning = 1002;
    private final int stateStopping = 1003;
    private final int stateStopped = 1004;
    private final String tag = "wifiadmin";
    private Context context;
    private boolean registered = false;
    private int state = stateStopped;
    private WifiScannerHandler scannerHandler = null;
    private long scanIntervalMs = 30000L;
    private WifiInfo wifiInfo;
    private WifiManager wifiManager;
    private List<WifiConfiguration> configuredNetworks;
    private List<ScanResult> scanResults;
    /**
     * Only RSSI_CHANGED and SCAN_RESULTS do anything; STATE_CHANGE and WIFI_STATE_CHANGED fall
     * through the nested checks unhandled.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Logger.logDebug("WifiAdmin", "WifiAdmin, mWifiStateReceiver,action= " + intent.getAction());
            if (intent.getAction().equals("android.net.wifi.RSSI_CHANGED")) {
                scannerHandler.resumeScanning();
            } else if (!intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
                if (!intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")) {
                    if (intent.getAction().equals("android.net.wifi.SCAN_RESULTS")) {
                        scanResults = wifiManager.getScanResults();
                        for (int i = 0; i < scanResults.size(); i++) {
                            Logger.logDebug("WifiAdmin", "Scan Result_" + i + ": " + scanResults.get(i).SSID);
                        }
                    }
                }
            }
        }
    };

    /**
     * When run, it stops only the receiver and leaves any scan loop in the handler running.
     */
    private TimerTask scanTask = new TimerTask() {
        @Override
        public void run() {
            unregisterReceiver();
        }
    };

    /**
     * The handler is created on the calling thread, so that thread needs a Looper and
     * handleMessage runs on it. wifiInfo is a single snapshot taken here and never refreshed.
     */
    public WifiAdmin(Context context) {
        Logger.logDebug("WifiAdmin", "WifiAdmin");
        this.context = context;
        this.wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        this.wifiInfo = this.wifiManager.getConnectionInfo();
        enableWifi();
        this.scannerHandler = new WifiScannerHandler();
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public void enableWifi() {
        if (!this.wifiManager.isWifiEnabled()) {
            this.wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Synchronized, so a second caller waits, then finds the stopped state and does nothing.
     */
    public synchronized void unregisterReceiver() {
        if ((this.state == stateScanning) || (this.state == stateStarted)) {
            this.state = stateStopping;
            Logger.logDebug("WifiAdmin", "unRegisterReceiver");
            unregisterReceiver(this.wifiStateReceiver);
            this.state = stateStopped;
        }
    }

    protected void finalize() {
        try {
            super.finalize();
            unregisterReceiver();
        } catch (Throwable throwable) {
            Logger.logThrowable("WifiAdmin", throwable);
        }
    }

    public abstract void unregisterReceiver(BroadcastReceiver broadcastReceiver);

    public boolean scan() {
        // startScan only requests a scan. The lists read next are whatever results WifiManager
        // already holds, and the return value reports only whether the request was accepted.
        boolean state = this.wifiManager.startScan();
        scanResults = this.wifiManager.getScanResults();
        configuredNetworks = this.wifiManager.getConfiguredNetworks();
        return state;
    }

    /**
     * Order matters because these are substring tests: "WAPI-PSK" is checked before "PSK", and WEP
     * before PSK. For example, "[WPA2-PSK-CCMP][ESS]" gives 2, "[WPA2-EAP-CCMP]" gives 5 and
     * "[ESS]" gives 0.
     */
    public static int securityTypeOf(String capabilities) {
        int type = 0;
        if (capabilities.contains("WAPI-PSK")) {
            type = 6;
        } else if (capabilities.contains("WAPI-CERT")) {
            type = 7;
        } else if (capabilities.contains("WEP")) {
            type = 1;
        } else if (capabilities.contains("PSK")) {
            type = 2;
        } else if (capabilities.contains("EAP")) {
            type = 5;
        }
        return type;
    }

    public void stopScanning() {
        if (this.scannerHandler != null) {
            this.scannerHandler.pauseScanning();
        }
        if (this.scanResults != null) {
            this.scanResults.clear();
        }
    }

    public void enableAllNetworks() {
        configuredNetworks = this.wifiManager.getConfiguredNetworks();
        for (WifiConfiguration config : configuredNetworks) {
            // Passing false leaves other networks enabled, so every configured network becomes
            // eligible at once.
            wifiManager.enableNetwork(config.networkId, false);
        }
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        configuredNetworks = this.wifiManager.getConfiguredNetworks();
        return configuredNetworks;
    }

    private class WifiScannerHandler extends Handler {

        private int retryCount = 0;

        WifiScannerHandler() {
        }

        void resumeScanning() {
            Logger.logDebug("WifiAdmin", "WifiScannerHandler,resume");
            // Queuing only when no message 0 is pending keeps a single loop even when RSSI
            // broadcasts arrive in bursts.
            if (!hasMessages(0)) {
                sendEmptyMessage(0);
            }
        }

        void pauseScanning() {
            Logger.logDebug("WifiAdmin", "WifiScannerHandler,pause");
            this.retryCount = 0;
            removeMessages(0);
        }

        public void handleMessage(Message message) {
            Logger.logDebug("WifiAdmin", "WifiScannerHandler,handleMessage,mRetry= " + this.retryCount);
            // A success resets the counter, and failures count up until three in a row stop the
            // loop. For example, after two failures the message is requeued after 5 s each time,
            // and a third failure returns without requeuing until resumeScanning is called again.
            if (WifiAdmin.this.scan()) {
                this.retryCount = 0;
            } else if (++this.retryCount >= 3) {
                this.retryCount = 0;
                return;
            }
            sendEmptyMessageDelayed(0, 5000L);
        }
    }

}
