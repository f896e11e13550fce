/*
 * Delivers push payloads straight to MyPushIntentService and checks what it produces: a
 * notification that opens MainActivity when the app is in the background, no notification in the
 * foreground or when the device name is empty, and in every case exactly one broadcast with the
 * accept_umeng_msg action. body builds the nested payload the service reads, with content as a
 * JSON string inside text, and text as a JSON string inside the outer object.
 */
package com.galberex.hp.core.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galberex.hp.AppDriver;
import com.galberex.hp.activity.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void aPushInTheBackgroundPostsANotificationAndTheBroadcast() throws JSONException {
        // Nothing is set as foreground here, so the push arrives with the app in the background.
        deliver(body("feedPet", "Kitchen"));
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, umengBroadcasts());
    }

    @Test
    public void aPushInTheForegroundOnlyBroadcasts() throws JSONException {
        // With the main screen in front, the service must not post a notification.
        AppDriver.foreground(MainActivity.class);
        deliver(body("foodSurplusLow", "Kitchen"));
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertEquals(1, umengBroadcasts());
    }

    @Test
    public void aPushWithoutADeviceNameShowsNoNotification() throws JSONException {
        // An empty device name means no notification, even in the background.
        deliver(body("otaUpdate", ""));
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertEquals(1, umengBroadcasts());
    }

    /** Starts the service the Umeng stand-in delivers pushes to, with the push in its "body" extra. */
    private static void deliver(String body) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPushIntentService.class);
        intent.putExtra("body", body);
        // handleIntent runs the intent work on the test thread, so the results can be checked as
        // soon as it returns.
        Robolectric.buildIntentService(MyPushIntentService.class, intent).create().handleIntent();
    }

    private static String body(String type, String deviceName) throws JSONException {
        JSONObject content = new JSONObject().put("msg", "Hello").put("deviceName", deviceName);
        // text and content are stored as JSON strings rather than objects, so the service has to
        // parse each level on its own.
        JSONObject text = new JSONObject().put("type", type).put("content", content.toString());
        return new JSONObject().put("title", "Happy Pet").put("text", text.toString()).toString();
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static int umengBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        // Only broadcasts with the app's push action are counted; other broadcasts do not change
        // the result.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.galberex.action.accept_umeng_msg".equals(sent.getAction())) {
                count++;
            }
        }
        return count;
    }
}
