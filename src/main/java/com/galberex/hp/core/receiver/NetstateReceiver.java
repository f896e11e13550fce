/*
 * Turns Wi-Fi and connectivity broadcasts into two app broadcasts, but only while a login is in
 * progress and not yet complete. Each handled event is reduced to 0 for connected or -1 for
 * disconnected and passed to notifyNetworkStatus. On a new thread, that method sends a user-status
 * broadcast, updates AppConfig's resumed flag and then sends a network-change broadcast. The
 * context from the latest onReceive is kept in a field because those broadcasts are sent from that
 * background thread.
 */
package com.galberex.hp.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.state.O2obLoginManager;
import com.galberex.hp.util.Logger;

public class NetstateReceiver extends BroadcastReceiver {

    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored before dispatch because broadcastUserStatus and broadcastNetworkChange read this
        // field instead of taking a context.
        this.context = context;
        handleConnectivityEvent(context, intent);
    }

    private void handleConnectivityEvent(Context context, Intent intent) {
        // Events are dropped unless loginInProgress is true and loggedIn is false.
        if (!O2obLoginManager.getInstance().loginInProgress ||
                O2obLoginManager.getInstance().loggedIn) {
            return;
        }

        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            Logger.logError("NetstateReceiver", "WifiManager.NETWORK_STATE_CHANGED_ACTION");
            Parcelable parcelableExtra = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (null != parcelableExtra) {
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                State state = networkInfo.getState();
                // CONNECTING is only logged, and other states such as SUSPENDED or UNKNOWN send
                // nothing.
                if (state.equals(State.CONNECTING)) {
                    Logger.logError("WifiReceiver", "Connecting.");
                } else if (state.equals(State.CONNECTED)) {
                    Logger.logError("WifiReceiver", "Connected.");
                    notifyNetworkStatus(0);
                } else if (state.equals(State.DISCONNECTED)) {
                    Logger.logError("WifiReceiver", "disconnected.");
                    notifyNetworkStatus(-1);
                }
            }
        } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            Logger.logError("NetstateReceiver", "WifiManager.WIFI_STATE_CHANGED_ACTION");
            // A missing extra defaults to 0, which is WIFI_STATE_DISABLING, so it falls to
            // default. The enabling and unknown states are ignored as well.
            int pWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            switch (pWifiState) {
                case WifiManager.WIFI_STATE_DISABLED:
                    Logger.logError("WifiReceiver", "WIFI_STATE_DISABLED");
                    notifyNetworkStatus(-1);
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    Logger.logError("WifiReceiver", "WIFI_STATE_ENABLED");
                    notifyNetworkStatus(0);
                    break;
                default:
                    break;
            }
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobNetworkInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Connected mobile data gives 0. If mobile is down but Wi-Fi is up, nothing is sent,
            // and -1 is sent only when both are down.
            if (mobNetworkInfo != null && mobNetworkInfo.isConnected()) {
                Logger.logError("WifiReceiver", "mobNetworkInfo Connected");
                notifyNetworkStatus(0);
            }
            NetworkInfo wifiNetworkInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if ((mobNetworkInfo == null || !mobNetworkInfo.isConnected()) && !wifiNetworkInfo.isConnected()) {
                notifyNetworkStatus(-1);
            }
        }
    }

    // status: 0 = connected, -1 = disconnected
    private void notifyNetworkStatus(final int status) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Connected maps to user status -2 with resumed set to true, and disconnected maps
                // to -1 with false. Any other value skips both and only sends the network-change
                // broadcast.
                if (status == 0) {
                    broadcastUserStatus(-2);
                    AppConfig.getInstance().setResumed(true);
                } else if (status == -1) {
                    broadcastUserStatus(-1);
                    AppConfig.getInstance().setResumed(false);
                }
                broadcastNetworkChange(status);
            }
        }).start();
    }

    private void broadcastUserStatus(int status) {
        Intent intent = new Intent("com.galberex.action.changed_user_status");
        intent.putExtra("status", status);
        context.sendBroadcast(intent);
    }

    private void broadcastNetworkChange(int status) {
        Intent intent = new Intent("com.galberex.hp.action.network_change");
        intent.putExtra("action", status);
        context.sendBroadcast(intent);
    }
}
