/*
 * Provides screen-size helpers: bar heights read from the screen preferences file, view measuring
 * with unconstrained specs, and dp or sp to pixel conversion using the application's
 * DisplayMetrics.
 */
package com.galberex.hp.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.core.ContextHolder;

public class ScreenUtils {
    /**
     * These values hold until loadBarHeights runs, and are also the fallbacks when the preference
     * keys are missing.
     */
    private static int statusBarHeight = 75;
    private static int navigationBarHeight = 0;

    public static void loadBarHeights() {
        SharedPreferences pref = ContextHolder.appContext.getSharedPreferences("screen", Activity.MODE_PRIVATE);
        statusBarHeight = pref.getInt("status_bar_height", 75);
        navigationBarHeight = pref.getInt("navigation_bar_height", 0);
    }


    public static int measureHeight(View view) {
        // Measures with UNSPECIFIED in both directions, so the view reports its size with no
        // parent limit. The call replaces the view's previous measurement.
        view.measure(View.MeasureSpec.makeMeasureSpec
                        (0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec
                        (0, View.MeasureSpec.UNSPECIFIED));
        int measuredHeight = view.getMeasuredHeight();


        return measuredHeight;
    }

    public static int measureWidth(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec
                        (0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec
                        (0, View.MeasureSpec.UNSPECIFIED));
        int measuredHeight = view.getMeasuredWidth();

        return measuredHeight;
    }

    /**
     * 屏幕宽度(像素)
     */
    public static int getScreenWidth() {
        return O2obApplication.getInstance().getDisplayMetrics().widthPixels;
    }

    /**
     * 屏幕高度(像素)
     */
    public static int getScreenHeight() {
        return O2obApplication.getInstance().getDisplayMetrics().heightPixels;
    }

    /**
     * 根据dip转换为pix
     */
    public static int dpToPx(float dpValue) {
        // Adding 0.5 before truncating rounds positive results to the nearest pixel. For example,
        // 10 dp at density 2.75 gives 27.5 + 0.5, which truncates to 28 px.
        return (int)
                (O2obApplication.getInstance().getDisplayMetrics().density * dpValue + 0.5f);
    }

    /**
     * sp转px
     */
    public static int spToPx(float spValue) {
        // Rounds the same way as dpToPx, but scaledDensity also includes the user's font size
        // setting.
        final float fontScale = O2obApplication.getInstance().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }


}
