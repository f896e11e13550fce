/*
 * Covers MainActivity after sign-in: the device row's online state following the feeder, sign-in
 * from a stored account on a later start, navigation from the menu and the add row, tapping a
 * device, being logged out by a second login of the same account, and the firmware update prompt
 * for a feeder's admin. Rows are read by asking the list adapter for a fresh view at a position.
 * stateText pairs AppDriver.deviceRow with that view to read a feeder's online text. Started
 * screens are checked through Robolectric's queue of started intents, so each check consumes one
 * intent in start order.
 */
package com.galberex.hp.activity;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galberex.hp.AppDriver;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.StandIns;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.connection.XmppConnecManager;
import com.galberex.hp.core.state.O2obLoginManager;
import com.galberex.hp.view.dialog.UpdateAppPromptDialog;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void setUp() {
        StandIns.point();
    }

    @Test
    public void deviceRowFollowsTheFeederGoingOfflineAndBackOnline() {
        String user = StandIns.unique("main") + "@example.com";
        String feeder = StandIns.unique("f") + "_hp";
        StandIns.feeder(feeder, user);
        MainActivity main = AppDriver.signIn(user, "secret1");
        ListView list = main.findViewById(R.id.main_device_list);
        // Waiting for Online first ensures the later Offline comes from the command rather than
        // from the initial load.
        AppDriver.waitUntil("the feeder shown online", 8000, () -> "Online".equals(stateText(list, feeder)));
        // the feeder restarts: it leaves and comes back a few seconds later
        OpenFireManager.sendMessage(feeder, DeviceCommandDispatcher.buildCommand((byte) 49, ""));
        AppDriver.waitUntil("the feeder shown offline", 8000, () -> "Offline".equals(stateText(list, feeder)));
        // This wait is longer because the feeder must first drop off and then reconnect.
        AppDriver.waitUntil("the feeder shown online again", 10000, () -> "Online".equals(stateText(list, feeder)));
    }

    @Test
    public void onTheNextStartAStoredAccountSignsInFromTheMainScreen() {
        String user = StandIns.unique("again") + "@example.com";
        String feeder = StandIns.unique("f") + "_hp";
        StandIns.feeder(feeder, user);
        // The first sign-in stores the account locally; its activity is not used again.
        AppDriver.signIn(user, "secret1");
        // the app starts anew: the guide was passed before and the account is stored
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("guide_activity", false).commit();
        // Called again before the guidance screen is built, as on a fresh app start.
        StandIns.point();
        // With the guide flag false and an account stored, setup of GuidancePageActivity must
        // start MainActivity directly.
        GuidancePageActivity guide = Robolectric.buildActivity(GuidancePageActivity.class).setup().get();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from that intent, so MainActivity itself has to run the sign-in
        // that fills the list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = main.findViewById(R.id.main_device_list);
        AppDriver.waitUntil("the feeder shown online", 15000, () -> "Online".equals(stateText(list, feeder)));
        // The login manager's loginInProgress flag must be set after this sign-in from the main
        // screen.
        assertTrue(O2obLoginManager.getInstance().loginInProgress);
    }

    @Test
    public void menusAndTheAddRowOpenTheScreensTheyName() {
        String user = StandIns.unique("menu") + "@example.com";
        MainActivity main = AppDriver.signIn(user, "secret1");
        // The three arrays run in parallel: item i must start screens[i] with the "action" extra
        // actions[i], where null means the extra is absent. The last four entries all open
        // HappyPetMainActivity and differ only by action.
        int[] items = {R.id.menu_account, R.id.menu_equipment, R.id.menu_service_message,
                R.id.menu_version_info, R.id.menu_about, R.id.menu_help_feedback, R.id.ll_add_device};
        String[] screens = {AccountManagementActivity.class.getName(), EquipmentManagementActivity.class.getName(),
                ServiceMessageActivity.class.getName(), HappyPetMainActivity.class.getName(),
                HappyPetMainActivity.class.getName(), HappyPetMainActivity.class.getName(),
                HappyPetMainActivity.class.getName()};
        String[] actions = {null, null, null, "versionInfo", "aboutHappyPet", "helpFeedBack", "addDevice"};
        main.findViewById(R.id.common_title_button_left).performClick();
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            // Each click must queue exactly one intent; taking it here keeps the queue aligned
            // with index i.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i], next.getComponent().getClassName());
            assertEquals(actions[i], next.getStringExtra("action"));
        }
        // no devices: the list holds the add row alone
        ListView empty = main.findViewById(R.id.main_device_list);
        // With no devices a count of 1 shows that the adapter supplies its own add row.
        assertEquals(1, empty.getAdapter().getCount());
        // The add row's link must lead to the same add-device wizard as the menu entry.
        row(empty, 0).findViewById(R.id.txt_jump2nextpage).performClick();
        Intent wizard = shadowOf(main).getNextStartedActivity();
        assertEquals(HappyPetMainActivity.class.getName(), wizard.getComponent().getClassName());
        assertEquals("addDevice", wizard.getStringExtra("action"));
    }

    @Test
    public void tappingADeviceOpensItsRoom() {
        String user = StandIns.unique("tap") + "@example.com";
        String feeder = StandIns.unique("f") + "_hp";
        StandIns.feeder(feeder, user);
        MainActivity main = AppDriver.signIn(user, "secret1");
        ListView list = main.findViewById(R.id.main_device_list);
        AppDriver.waitUntil("the feeder listed", 5000, () -> stateText(list, feeder) != null);
        // Position 0 is the feeder's row, since this user has just the one device.
        row(list, 0).findViewById(R.id.img_jump2nextpage).performClick();
        Intent room = shadowOf(main).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        // The room is opened for this feeder, named by the deviceId extra.
        assertEquals(feeder, room.getStringExtra("deviceId"));
    }

    @Test
    public void aSecondLoginElsewhereClosesThisSessionAndTheDialogsConfirmLogsOut() throws XMPPException {
        String user = StandIns.unique("twice") + "@example.com";
        MainActivity main = AppDriver.signIn(user, "secret1");
        // A second, independent Smack connection to the same host and port, with security
        // disabled, plays the other phone.
        ConnectionConfiguration config = new ConnectionConfiguration(StandIns.HOST, StandIns.XMPP_PORT, StandIns.HOST);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection elsewhere = new XMPPConnection(config);
        try {
            elsewhere.connect();
            // The e-mail goes into the JID with @ escaped as \40 (XMPP JID escaping), with the
            // same password and the resource Smack.
            elsewhere.login(user.replace("@", "\\40"), "secret1", "Smack");
            String offline = main.getString(R.string.message_dialog_offline);
            // The app's session must be ended and the offline dialog shown within eight seconds.
            AppDriver.waitUntil("the logged-in-elsewhere dialog", 8000, () -> offline.equals(AppDriver.dialogMessage()));
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
            AppDriver.idle(200);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            // Confirming logs out: LoginActivity is next and the stored user name is emptied,
            // while the other connection stays authenticated.
            assertEquals("", O2obUserManager.getInstance().getUser().getUsername());
            assertTrue(elsewhere.isAuthenticated());
        } finally {
            // Disconnecting in finally keeps a failed assertion from leaving the second session
            // open.
            elsewhere.disconnect();
        }
    }

    @Test
    public void anAdminsFeederWithOlderFirmwarePromptsAndTheConfirmStartsTheUpdate() throws IOException {
        String user = StandIns.unique("fw") + "@example.com";
        String feeder = StandIns.unique("f") + "_hp";
        // Registers the feeder over HTTP with this user as admin and version 0, which the test
        // treats as older firmware; status 200 shows it was accepted.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + StandIns.HOST + ":" + StandIns.HTTP_PORT
                + "/standin/feeder?id=" + feeder + "&admin=" + user + "&version=0").openConnection();
        assertEquals(200, connection.getResponseCode());
        AppDriver.signIn(user, "secret1");
        Dialog[] prompt = new Dialog[1];
        // Each poll scans every shown dialog and keeps an UpdateAppPromptDialog that is still
        // showing, because other dialogs may be open at the same time.
        AppDriver.waitUntil("the update prompt", 8000, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof UpdateAppPromptDialog && dialog.isShowing()) {
                    prompt[0] = dialog;
                }
            }
            return prompt[0] != null;
        });
        // Copy-on-write, because the listener adds from the connection's thread while the wait
        // reads from the test thread.
        List<String> replies = new CopyOnWriteArrayList<>();
        // Attached before the confirm is clicked so no reply is missed; every message body is
        // recorded, and a null body becomes the text "null".
        XmppConnecManager.getInstance().getConnection().addPacketListener(
                packet -> replies.add(String.valueOf(((Message) packet).getBody())), new PacketTypeFilter(Message.class));
        prompt[0].findViewById(R.id.confirm).performClick();
        // the feeder answers command 35 with its update status (73)
        AppDriver.waitUntil("the update started", 5000, () -> replies.stream().anyMatch(body -> body.contains("\"COMMAND_TYPE\":73")));
        // Confirming must also close the prompt.
        assertFalse(prompt[0].isShowing());
    }

    /** The message of the dialog shown last, or null. */
    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row, so the view reflects current data
        // but is not the one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** The online text of the feeder's row, or null while it is not listed. */
    private static String stateText(ListView list, String feeder) {
        // A negative index means the feeder is not in the adapter yet.
        int at = AppDriver.deviceRow(list.getAdapter(), feeder, false);
        return at < 0 ? null : ((TextView) row(list, at).findViewById(R.id.device_list_online_state)).getText().toString();
    }
}
