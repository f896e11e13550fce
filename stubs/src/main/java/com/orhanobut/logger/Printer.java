package com.orhanobut.logger;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for orhanobut Logger 1.x's Printer: not the real library. Writes plain lines through
 * android.util.Log under "<global tag>-<tag>", unless the log level is NONE.
 */
public class Printer {
    private final String tag;

    Printer(String tag) {
        this.tag = tag;
    }

    /**
     * Each message becomes one plain Log call, with no box, thread or method lines and no
     * splitting of long text; the real Printer adds all of these.
     */
    public void d(String message, Object... args) {
        if (enabled()) {
            Log.d(fullTag(), format(message, args));
        }
    }

    public void e(String message, Object... args) {
        if (enabled()) {
            Log.e(fullTag(), format(message, args));
        }
    }

    public void e(Throwable throwable, String message, Object... args) {
        if (enabled()) {
            Log.e(fullTag(), format(message, args), throwable);
        }
    }

    public void json(String json) {
        if (!enabled()) {
            return;
        }
        String text = json == null ? "" : json.trim();
        try {
            if (text.startsWith("{")) {
                Log.d(fullTag(), new JSONObject(text).toString(2));
                return;
            }
            if (text.startsWith("[")) {
                Log.d(fullTag(), new JSONArray(text).toString(2));
                return;
            }
        } catch (JSONException e) {
            Log.e(fullTag(), "Invalid Json: " + text, e);
            return;
        }
        Log.e(fullTag(), "Invalid Json: " + text);
    }

    private boolean enabled() {
        return Logger.settings.logLevel != LogLevel.NONE;
    }

    private String fullTag() {
        return Logger.settings.tag + "-" + tag;
    }

    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }
}
