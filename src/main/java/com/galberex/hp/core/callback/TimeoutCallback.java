/*
 * Base callback whose no-op methods a caller overrides for the replies it expects. The Handler
 * constructor also arms a one-shot timer that calls onMessage("") on that Handler's thread unless
 * cancelTimeout runs first. The no-argument constructor starts no timer, so cancelTimeout does
 * nothing for it.
 */
package com.galberex.hp.core.callback;

import android.os.Handler;

import com.galberex.hp.util.Logger;

public class TimeoutCallback {
    private Handler handler;
    private Runnable timeoutTask;
    public int retryCount = 0;

    public TimeoutCallback(){

    }

    // Reports an empty message when no answer arrives within 4 seconds
    public TimeoutCallback(Handler handler){
        this.handler = handler;
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                Logger.logError("ICallback", "服务器无响应");
                onMessage("");
            }
        };
        // 4 * 1000 = 4000 ms; the task runs once and is not re-posted.
        handler.postDelayed(timeoutTask, 4 * 1000);
    }

    /**
     * Nulling both fields makes any later call a no-op, including one made after the timer has
     * already fired.
     */
    public void cancelTimeout(){
        if(handler != null && timeoutTask != null){
            handler.removeCallbacks(timeoutTask);
            handler = null;
            timeoutTask = null;
        }
    }

    public void onStatus(boolean status){}

    public void onMessage(String message){}

    public void onDataReceived(String arg1,String arg2,String arg3,String arg4){}

    public void onCode(int code){}

    public void onComplete(){}
}
