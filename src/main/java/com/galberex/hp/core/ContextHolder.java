/*
 * Keeps the application Context in a static field for string lookups; init also loads screen bar
 * heights and sets the app logger to level NONE.
 */
package com.galberex.hp.core;

import android.annotation.SuppressLint;
import android.content.Context;

import com.galberex.hp.util.ScreenUtils;
import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;

public class ContextHolder {
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    public static void init(Context context){
        appContext = context;
        ScreenUtils.loadBarHeights();
        LogLevel logLevel = LogLevel.NONE;
        Logger.init("AppLog").methodCount(3).logLevel(logLevel).methodOffset(0);
    }

    /**
     * Requires init to have run first, otherwise appContext is null.
     */
    public static String getString(final int id){
        return appContext.getString(id);
    }

}
