/*
 * Lazily created singleton holding one shared Handler. getHandler returns null until setHandler is
 * called and again after clearHandler, so callers must check for null.
 */
package com.galberex.hp.core.event;

import android.os.Handler;

public class HandlerHolder {
    private static HandlerHolder instance;
    private Handler handler = null;


    public static HandlerHolder getInstance() {
        if(instance==null){
            instance = new HandlerHolder();
        }
        return instance;
    }

    public void setHandler(Handler mHandler){
        this.handler = mHandler;
    }

    public Handler getHandler(){
        return handler;
    }

    public void clearHandler(){
        handler = null;
    }
}
