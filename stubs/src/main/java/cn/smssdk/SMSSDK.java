package cn.smssdk;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for SMSSDK (Mob): not the real SDK, and it reaches no network. The country list is
 * not available here, so getSupportedCountries reports a failed result to every registered
 * handler, on the calling thread.
 */
public class SMSSDK {
    public static final int EVENT_GET_SUPPORTED_COUNTRIES = 1;
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;

    private static final ArrayList<EventHandler> handlers = new ArrayList<EventHandler>();

    /**
     * Empty here: the key and secret go nowhere, while SMSSDK's initSDK sets up the SDK with them.
     */
    public static void initSDK(Context context, String appKey, String appSecret) {
    }

    public static synchronized void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static void getSupportedCountries() {
        ArrayList<EventHandler> targets;
        synchronized (SMSSDK.class) {
            targets = new ArrayList<EventHandler>(handlers);
        }
        Throwable error = new Throwable("The country list is not available");
        for (EventHandler handler : targets) {
            handler.afterEvent(EVENT_GET_SUPPORTED_COUNTRIES, RESULT_ERROR, error);
        }
    }
}
