/*
 * Posts integer event codes to the default EventBus as Message objects, with the code in the what
 * field. Delayed events are queued on a main-looper Handler under that code. cancelEvent removes
 * every pending delayed post of the code, and a post that fires is forwarded through postEvent.
 */
package com.galberex.hp.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.greenrobot.eventbus.EventBus;

public class EventDispatcher {
    private static MainHandler mainHandler = new
            MainHandler(Looper.getMainLooper());

    public static void postEvent(int eventCode) {
        Message message = Message.obtain();
        message.what = eventCode;
        EventBus.getDefault().post(message);
    }

    public static void postEventDelayed(int message, long delay_mills) {
        mainHandler.sendEmptyMessageDelayed(message, delay_mills);
    }

    public static void cancelEvent(int message) {
        mainHandler.removeMessages(message);
    }


    private static class MainHandler extends Handler {
        MainHandler(Looper looper) {
            super(looper);
        }

        @Override public void handleMessage(Message msg) {
            postEvent(msg.what);
        }
    }

}
