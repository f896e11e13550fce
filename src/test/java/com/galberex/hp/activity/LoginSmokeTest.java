package com.galberex.hp.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.galberex.hp.R;
import com.galberex.hp.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginSmokeTest {
    @Before
    public void setUp() {
        StandIns.point();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        com.galberex.hp.util.Logger.DEBUG = true;
    }

    @Test
    public void login() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ((EditText) activity.findViewById(R.id.emailAdd)).setText("login@example.com");
        ((EditText) activity.findViewById(R.id.passwd)).setText("secret1");
        activity.findViewById(R.id.login).performClick();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        android.widget.ListView list = main.findViewById(R.id.main_device_list);
        System.out.println("DEVICES " + list.getAdapter().getCount());
    }
}
