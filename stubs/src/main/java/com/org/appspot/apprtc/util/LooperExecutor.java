package com.org.appspot.apprtc.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

/**
 * Stand-in for AppRTC's LooperExecutor: not the real library. Runs tasks in order on its own
 * looper thread between requestStart and requestStop; tasks given outside that are dropped.
 */
public class LooperExecutor implements Executor {
    private HandlerThread thread;
    private Handler handler;

    public synchronized void requestStart() {
        if (thread == null) {
            thread = new HandlerThread("LooperExecutor");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public synchronized void requestStop() {
        if (thread != null) {
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }

    @Override
    public synchronized void execute(Runnable command) {
        // Always posts, even from the looper thread, where AppRTC's executor runs the task at
        // once.
        if (handler != null) {
            handler.post(command);
        }
    }
}
