/*
 * Tests the app's start paths: the first run shows the guide pager, later runs go from
 * GuidancePageActivity straight to the main screen or to login depending on the stored user, and
 * with no network the stored feeders are listed as offline. Each test sets state before it builds
 * any activity: guideSeen writes the preference the guide reads, storeUser writes the user record,
 * and storeUserWithFeedersAndNoNetwork adds devices and removes every network. Robolectric does
 * not launch started activities, so each test takes the next started intent and builds that
 * activity by hand.
 */
package com.galberex.hp.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galberex.hp.AppDriver;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.StandIns;
import com.galberex.hp.connection.XmppConnecManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        StandIns.point();
    }

    @Test
    public void firstRunShowsFourGuidePagesAndEnterOpensLogin() {
        GuidancePageActivity activity = Robolectric.buildActivity(GuidancePageActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager_guidePages);
        assertEquals(4, pager.getAdapter().getCount());
        // The jump has no animation, so the pager's children are updated at once.
        pager.setCurrentItem(3, false);
        View enter = null;
        // The pager also keeps the pages next to the current one as children, so the enter button
        // is found by its visibility rather than by child index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.imageButton_guideEnter);
            if (button.getVisibility() == View.VISIBLE) {
                enter = button;
            }
        }
        assertNotNull("the enter button shows on the last page", enter);
        enter.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void laterStartWithALoggedInUserOpensMainAndBringsTheSessionUp() {
        String user = StandIns.unique("start") + "@example.com";
        String feeder = StandIns.unique("f") + "_hp";
        StandIns.feeder(feeder, user);
        // Both later-start tests mark the guide as seen, so GuidancePageActivity moves on at once
        // instead of showing pages.
        guideSeen();
        // A stored user marked logged in makes the guide go to the main screen.
        storeUser(user, "secret1", true);

        GuidancePageActivity guide = Robolectric.buildActivity(GuidancePageActivity.class).setup().get();
        // The guide starts the next screen while it is set up, with no click needed.
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppDriver.waitUntil("the XMPP session", 10000, () -> XmppConnecManager.getInstance().getCurrentConnection() != null
                && XmppConnecManager.getInstance().getCurrentConnection().isAuthenticated());
        ListView list = main.findViewById(R.id.main_device_list);
        // The feeder was registered on the server, not stored locally, so it appearing shows the
        // device list was synced after the session came up.
        AppDriver.waitUntil("the feeder in the list", 10000, () -> deviceShown(list, feeder) != null);
    }

    @Test
    public void laterStartWithoutAStoredUserOpensLogin() {
        guideSeen();
        GuidancePageActivity guide = Robolectric.buildActivity(GuidancePageActivity.class).setup().get();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ViewFlipper flipper = login.findViewById(R.id.viewflipper);
        // Child 1 of the flipper is the login page; the wait allows for any earlier child being
        // shown first.
        AppDriver.waitUntil("the login page", 5000, () -> flipper.getDisplayedChild() == 1);
    }

    @Test
    public void startWithoutNetworkShowsTheStoredDevicesOffline() {
        // Only the first of the two stored feeders is checked on this path.
        String feeder = storeUserWithFeedersAndNoNetwork(StandIns.unique("offline") + "@example.com")[0];
        // Login is opened directly here; with a stored logged-in user and no network it still
        // moves on to the main screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = AppDriver.nextStarted(login, 5000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertShownOffline(Robolectric.buildActivity(MainActivity.class, next).setup().get(), feeder);
    }

    @Test
    public void laterStartWithoutNetworkShowsTheStoredFeedersOffline() {
        String[] feeders = storeUserWithFeedersAndNoNetwork(StandIns.unique("later") + "@example.com");
        guideSeen();
        GuidancePageActivity guide = Robolectric.buildActivity(GuidancePageActivity.class).setup().get();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        for (String feeder : feeders) {
            assertShownOffline(main, feeder);
        }
    }

    /** A signed-in user stored with two feeders in state 1 (online when last seen), and neither Wi-Fi nor mobile data. */
    private static String[] storeUserWithFeedersAndNoNetwork(String user) {
        String[] feeders = {StandIns.unique("f") + "_hp", StandIns.unique("g") + "_hp"};
        storeUser(user, "secret1", true);
        for (String feeder : feeders) {
            Device device = new Device();
            device.setDeviceId(feeder);
            device.setDeviceUser(user);
            device.setDeviceName("Kitchen " + feeder);
            // State 1 is what was stored; the tests expect the list to show offline anyway when
            // there is no network.
            device.setDeviceState(1);
            DeviceManager.getInstance().saveDevices(Collections.singletonList(device));
        }
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Wi-Fi, mobile and the active network all null, the app sees no connection of any
        // kind.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        return feeders;
    }

    private static void assertShownOffline(MainActivity main, String feeder) {
        View row = deviceShown(main.findViewById(R.id.main_device_list), feeder);
        assertNotNull("the stored feeder in the list", row);
        TextView state = row.findViewById(R.id.device_list_online_state);
        assertEquals(main.getString(R.string.device_offline), state.getText().toString());
    }

    private static void guideSeen() {
        // commit writes at once, so the activity built next reads the flag; false means the guide
        // was already seen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("guide_activity", false).commit();
    }

    private static void storeUser(String username, String password, boolean logined) {
        // The manager's existing user record is changed and saved again, not replaced with a new
        // one.
        O2obUser user = O2obUserManager.getInstance().getUser();
        user.setUsername(username);
        user.setPassword(password);
        user.setUsertype("EMAIL");
        user.setIsLogined(logined);
        O2obUserManager.getInstance().saveUser(user);
    }

    private static View deviceShown(ListView list, String deviceId) {
        // deviceRow returns a negative index when the feeder is not listed, and null is returned
        // then.
        int at = AppDriver.deviceRow(list.getAdapter(), deviceId, false);
        return at < 0 ? null : list.getAdapter().getView(at, null, list);
    }
}
