package com.org.appspot.apprtc;

import android.content.Context;

import com.galberex.hp.core.AppConfig;

/**
 * Stand-in for the app's AppRTCAudioManager: not the real library. There is no call audio to
 * route; close marks the audio manager released in AppConfig.
 */
public class AppRTCAudioManager {
    private boolean initialized;

    public static AppRTCAudioManager create(Context context, Runnable deviceStateChangeListener) {
        return new AppRTCAudioManager();
    }

    public void init(boolean speakerOn) {
        initialized = true;
    }

    public void close() {
        if (initialized) {
            initialized = false;
            AppConfig.getInstance().setAudioManager(null);
        }
    }
}
