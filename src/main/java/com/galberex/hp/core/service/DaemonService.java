/*
 * Sends a heartbeat over the chat connection and disconnects after repeated bad replies. Creating
 * the service schedules the heartbeat through AccountManager. Each start command then sends one
 * heartbeat, but only while login is in progress, no connect attempt is running and the speaker
 * flag is off. The reply callback runs on the main thread. missCount lives as long as the service
 * instance, so bad replies from separate start commands add up.
 */
package com.galberex.hp.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.core.state.O2obLoginManager;

/* 守护服务
 *
 */
public class DaemonService extends Service {

    /**
     * Counts non-"0" heartbeat replies since the last "0" reply, which resets it to zero.
     */
    private int missCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        AccountManager.scheduleHeartbeat();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(O2obLoginManager.getInstance().loginInProgress
                && !OpenFireManager.loggingIn
                && !AppConfig.getInstance().speakerOn) {
            OpenFireManager.sendHeartbeat(new TimeoutCallback(new Handler(Looper.getMainLooper())) {
                @Override
                public void onMessage(String message) {
                    if("0".equals(message)) {
                        missCount = 0;
                    } else {
                        AppConfig.getInstance().speakerOn = false;
                        missCount ++;
                        // 连续漏两次以上，断开连接
                        if(missCount >= 3 && !AppConfig.getInstance().muted) {
                            OpenFireManager.disconnect();
                        }
                    }
                }
            });
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
