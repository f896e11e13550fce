/*
 * Static helpers for Robolectric tests that drive the app through its screens. Everything rests on
 * idle, which alternates running the paused main looper with real sleeps, so work on background
 * threads can post its results back and have them run. waitUntil polls a condition through idle,
 * and nextStarted and openLogin wait on it. signIn chains openLogin, a click on the login button,
 * nextStarted, and the building of MainActivity from the intent it captured.
 */
package com.galberex.hp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.activity.LoginActivity;
import com.galberex.hp.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a person would while the stand-ins answer on real threads. */
public final class AppDriver {
    private AppDriver() {
    }

    /** Lets real time pass for the network threads while the main looper runs what they post. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // Advances the main looper's clock by 50 ms and runs whatever falls due, then sleeps
            // 50 ms of real time; idle(1000) therefore makes about 20 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        // A final idle runs whatever the other threads posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitUntil(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before any idling, so one that is already true returns at once.
        // Otherwise each failed check idles 100 ms, and the assertion fails once real time passes
        // millis.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(100);
        }
    }

    /** The next activity that {@code from} starts, waited for. */
    public static Intent nextStarted(Activity from, long millis) {
        // A one-slot array is used because the lambda cannot assign a local variable; it keeps the
        // intent that ended the wait.
        Intent[] next = new Intent[1];
        waitUntil("an activity started by " + from.getClass().getSimpleName(), millis,
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Puts one of the app's screens on top, as the app shows its toasts only then. */
    public static void foreground(Class<? extends Activity> top) {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow ActivityManager then reports one running task whose top activity is top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, top);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Writes a small one-colour PNG where a camera, gallery or crop would put a picture. */
    public static File picture(File file, int color) throws IOException {
        // 64 by 64 pixels, every one set to color. PNG is lossless, so the quality value of 100
        // has no effect.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The position of a feeder in the main screen's device list (only if online, when asked), or -1. */
    public static int deviceRow(ListAdapter devices, String deviceId, boolean online) {
        // A null adapter gives -1 without reading anything; rows that are not Device objects are
        // skipped.
        for (int i = 0; devices != null && i < devices.getCount(); i++) {
            Object item = devices.getItem(i);
            if (item instanceof Device && deviceId.equals(((Device) item).getDeviceId())
                    && (!online || ((Device) item).getDeviceState() == 1)) {
                return i;
            }
        }
        return -1;
    }

    /** The message of the app's dialog on show, or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Also null when the latest dialog has been dismissed or lacks the dialog_message view.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.dialog_message) == null) {
            return null;
        }
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    /** Starts the login screen and waits for its login page, after the logo animation. */
    public static LoginActivity openLogin() {
        // setup() takes the activity through create, start, resume and visible before the wait
        // begins.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ViewFlipper flipper = login.findViewById(R.id.viewflipper);
        // Child 1 of the flipper is the login page; the wait lasts up to 5 s.
        waitUntil("the login page", 5000, () -> flipper.getDisplayedChild() == 1);
        return login;
    }

    /** Signs in from the login screen with account and password and returns the main screen it opens. */
    public static MainActivity signIn(String account, String password) {
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.emailAdd)).setText(account);
        ((EditText) login.findViewById(R.id.passwd)).setText(password);
        login.findViewById(R.id.login).performClick();
        // Allows up to 15 s for the sign-in to start the next screen; the assertions then require
        // that screen to be MainActivity.
        Intent next = nextStarted(login, 15000);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the captured intent, so it receives whatever extras the login
        // screen put there. The following second of idling lets its first posted work run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(1000);
        return main;
    }
}
