/*
 * Sends a heartbeat command to the room again and again until the app config reports everything
 * ready. Starting the service builds a RepeatingTask with count 10 and a 3000 ms interval. Each
 * tick sends the command only when the recorded start time is under 12 seconds old. When the task
 * finishes, it posts timeoutWhat to the handler, and onTimeout starts a fresh task. Cycles
 * therefore go on until a tick sees isAllReady or the service is destroyed.
 */
package com.galberex.hp.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.timer.RepeatingTask;

import java.util.Date;

public class HeartbeatService extends Service {
    private String tag = HeartbeatService.class.getName();
    private final int heartbeatWhat = 1001;
    private final int timeoutWhat = 4001;

    /**
     * Built with no Looper argument, it binds to the thread that constructs the service, which for
     * a Service is the main thread, so onTimeout runs there.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case timeoutWhat:
                    onTimeout();
                    break;
            }
        }
    };

    private RepeatingTask timer;

    public HeartbeatService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        scheduleHeartbeat();
    }

    private void scheduleHeartbeat() {
        startTimer(heartbeatWhat, 10, 3000, timeoutWhat);
    }

    private void onTimeout() {
        scheduleHeartbeat();
    }

    private void startTimer(final int what, int count, int intervalMillis, final int timeoutwhat) {
        // Every timeout cycle calls back into here, so the old task is stopped first to keep at
        // most one task ticking per service.
        if(timer != null) {
            timer.stop();
        }
        timer = new RepeatingTask() {
            @Override
            public void onTick() {
                if (what == heartbeatWhat && !AppConfig.getInstance().isAllReady()) {

                    Logger.logDebug(tag, "timercheck ...send heartbeat...");
                    if (isPuAlive()) {
                        OpenFireManager.sendMessage(AppConfig.getInstance().getRoomId(), DeviceCommandDispatcher.buildCommand((byte) 0x1D, ""));
                    }
                } else {
                    // Once isAllReady is true, the tick stops the task instead of sending
                    // anything.
                    stop();
                    Logger.logDebug(tag, "timerCheck ...send heartbeat end");
                }
            }

            @Override
            public void onFinish() {
                stop();
                handler.obtainMessage(timeoutwhat).sendToTarget();
            }
        };
        timer.start(count, intervalMillis);
    }

    // 心跳超时时间
    private long PU_ALIVE_DURATION = 12000;
    private boolean isPuAlive() {
        long now = new Date().getTime();
        long msgTime = AppConfig.getInstance().getStartTime();
        // Example: a start time 5000 ms ago gives 5000 < 12000, so the heartbeat is sent; one
        // 15000 ms ago skips it.
        if (now - msgTime > PU_ALIVE_DURATION) {
            Logger.logError(tag, "检测PU状态 心跳时间：" + (now-msgTime)/1000+">"+PU_ALIVE_DURATION/1000);
        }else{
            Logger.logError(tag, "检测PU状态 心跳时间：" + (now-msgTime)/1000+"<"+PU_ALIVE_DURATION/1000);
        }
        return now - msgTime < PU_ALIVE_DURATION;
    }


    private void stopTimer() {
        if(timer != null) {
            timer.stop();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimer();
    }
}
