/*
 * Vibrates the device once for the given number of milliseconds, using the Vibrator system service
 * looked up from the passed activity.
 */
package com.galberex.hp.util;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public class VibrationUtils {
    public static void vibrate(Activity activity, long milliseconds) {
        Vibrator vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }
}
