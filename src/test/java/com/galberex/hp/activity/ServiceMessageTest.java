/*
 * Drives the service message inbox of a signed-in account: paging through messages, marking them
 * read, the push switch, clearing everything, deleting single rows and answering sharing
 * invitations. The tests first put messages on the server for the account with pushed(), then open
 * the inbox from the main screen's menu through openMessages(), which keeps the controller. Rows
 * are read from the adapter wrapped inside RefreshListView's HeaderViewListAdapter, so header rows
 * do not affect counts or positions. After most actions a test checks the list, the local
 * MessageManager store, or a newly built inbox that loads its rows again.
 */
package com.galberex.hp.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galberex.hp.AppDriver;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.MessageManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.Message;
import com.galberex.hp.StandIns;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.bean.SharingAccount;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.view.RefreshListView;
import com.google.gson.Gson;
import com.umeng.message.PushAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceMessageTest {
    private String user;
    /**
     * Set by openMessages, so a test can pause and resume the very activity it is checking.
     */
    private ActivityController<ServiceMessageActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        StandIns.point();
    }

    @After
    public void tearDown() {
        // Tests that fail before signing in leave main null.
        if (main != null) {
            AccountManager.getInstance().logout(main);
        }
    }

    @Test
    public void messagesLoadPageByPageAndOpeningOneMarksItRead() {
        user = StandIns.unique("inbox") + "@example.com";
        // Sixteen messages are one more than the page of 15, so a second page is needed.
        for (int i = 1; i <= 16; i++) {
            pushed(user, "foodSurplusLow", "Low " + i);
        }
        ServiceMessageActivity messages = openMessages(main = AppDriver.signIn(user, "secret1"));
        RefreshListView list = messages.findViewById(R.id.mXListView);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        AppDriver.waitUntil("the first page", 5000, () -> rows.getCount() == 15);
        // Going to the last row and then reporting the scroll as idle is what makes the list fetch
        // the next page; Robolectric does not deliver that scroll callback by itself.
        list.setSelection(list.getCount() - 1);
        AppDriver.idle(100);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppDriver.waitUntil("the second page", 5000, () -> rows.getCount() == 16);
        // All 16 fetched messages are also saved to the local store.
        assertEquals(16, MessageManager.getInstance().findByAccount(user).size());

        rows.getView(0, null, list).findViewById(R.id.information_listenelent_item_left).performClick();
        Intent first = AppDriver.nextStarted(messages, 2000);
        // The newest message comes first, so row 0 holds "Low 16".
        assertEquals("Low 16", first.getStringExtra("content"));
        // The detail activities are built with the intents the inbox started; the read state is
        // checked only after they are built.
        Robolectric.buildActivity(MessageDetailActivity.class, first).setup();
        list.performItemClick(rows.getView(1, null, list), 1, 1);
        Intent second = AppDriver.nextStarted(messages, 2000);
        assertEquals("Low 15", second.getStringExtra("content"));
        Robolectric.buildActivity(MessageDetailActivity.class, second).setup();
        assertEquals("1", ((Message) rows.getItem(0)).getMsg_read());
        // Gives the read updates time to land before a new inbox loads from storage.
        AppDriver.idle(500);

        ServiceMessageActivity again = Robolectric.buildActivity(ServiceMessageActivity.class).setup().get();
        ListAdapter cached = ((HeaderViewListAdapter) ((RefreshListView) again.findViewById(R.id.mXListView)).getAdapter()).getWrappedAdapter();
        AppDriver.waitUntil("the first page again", 5000, () -> cached.getCount() == 15);
        assertEquals("1", ((Message) cached.getItem(0)).getMsg_read());
        assertEquals("1", ((Message) cached.getItem(1)).getMsg_read());
        // Only the two messages that were opened are read; row 2, "Low 14", stays "0".
        assertEquals("0", ((Message) cached.getItem(2)).getMsg_read());
    }

    @Test
    public void rowsOfATypeTheListDropsStillCountForTheNextPage() {
        user = StandIns.unique("kinds") + "@example.com";
        for (int i = 1; i <= 15; i++) {
            pushed(user, "foodSurplusLow", "Low " + i);
        }
        // Pushed last, so it is the newest and heads the first page.
        pushed(user, "feederOffline", "Offline");
        ServiceMessageActivity messages = openMessages(main = AppDriver.signIn(user, "secret1"));
        ListAdapter rows = ((HeaderViewListAdapter) ((RefreshListView) messages.findViewById(R.id.mXListView)).getAdapter()).getWrappedAdapter();
        // The first page lists 14 of its 15 rows, so the next page follows at once, from index 15.
        AppDriver.waitUntil("both pages", 5000, () -> rows.getCount() == 15);
        // Waits again to show that the count stays at 15 and no third page brings extra rows.
        AppDriver.idle(1000);
        assertEquals(15, rows.getCount());
        // Trace, newest first: page one is Offline and Low 15 down to Low 2, and 14 of those are
        // listed; the page from index 15 brings Low 1, the fifteenth listed row.
        assertEquals("Low 1", ((Message) rows.getItem(14)).getMsg_details());
    }

    @Test
    public void pushSwitchStaysOffAndClearingEmptiesTheInbox() {
        user = StandIns.unique("clear") + "@example.com";
        pushed(user, "feedPet", "Fed");
        pushed(user, "otaUpdateSuccess", "Updated");
        ServiceMessageActivity messages = openMessages(main = AppDriver.signIn(user, "secret1"));
        ListAdapter rows = ((HeaderViewListAdapter) ((RefreshListView) messages.findViewById(R.id.mXListView)).getAdapter()).getWrappedAdapter();
        AppDriver.waitUntil("the messages", 5000, () -> rows.getCount() == 2);

        PushAgent push = PushAgent.getInstance(messages);
        CheckBox pushSwitch = messages.findViewById(R.id.information_main_upSwitchBox);
        // The switch starts checked and the push agent starts enabled.
        assertTrue(pushSwitch.isChecked());
        assertTrue(push.isEnabled());
        pushSwitch.performClick();
        assertFalse(push.isEnabled());
        // Pause then resume must not turn push back on.
        controller.pause().resume();
        assertFalse(push.isEnabled());

        // The title's edit text clears the whole inbox once the dialog is confirmed.
        messages.findViewById(R.id.common_title_img_edit_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        String deleted = messages.getString(R.string.Delete_the_success);
        AppDriver.waitUntil("the inbox cleared", 5000, () -> deleted.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows.getCount());
        assertEquals(0, MessageManager.getInstance().findByAccount(user).size());
        ServiceMessageActivity again = Robolectric.buildActivity(ServiceMessageActivity.class).setup().get();
        AppDriver.idle(1000);
        // A new inbox, loading again after the clear, still shows no rows.
        assertEquals(0, ((HeaderViewListAdapter) ((RefreshListView) again.findViewById(R.id.mXListView)).getAdapter()).getWrappedAdapter().getCount());
    }

    @Test
    public void twoRowsSwipedAwayBeforeEitherReplyDeleteThoseTwo() throws InterruptedException {
        user = StandIns.unique("swipe") + "@example.com";
        for (int i = 1; i <= 3; i++) {
            pushed(user, "foodSurplusLow", "Low " + i);
        }
        ServiceMessageActivity messages = openMessages(main = AppDriver.signIn(user, "secret1"));
        RefreshListView list = messages.findViewById(R.id.mXListView);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        AppDriver.waitUntil("the messages", 5000, () -> rows.getCount() == 3);
        // getView with a null convertView builds separate row views bound to "Low 3" and "Low 2".
        View first = rows.getView(0, null, list);
        View second = rows.getView(1, null, list);
        first.findViewById(R.id.information_listenelent_item_right).performClick();
        // Thread.sleep does not idle the app, so the second click comes while the first delete is
        // still waiting for its reply.
        Thread.sleep(1000);
        second.findViewById(R.id.information_listenelent_item_right).performClick();
        AppDriver.waitUntil("two messages deleted", 5000, () -> rows.getCount() == 1);
        AppDriver.idle(500);
        // Both swiped rows are gone and only the oldest message is left.
        assertEquals("Low 1", ((Message) rows.getItem(0)).getMsg_details());
    }

    @Test
    public void sharingInvitationsAreAcceptedOrRejected() {
        String admin = StandIns.unique("admin") + "@example.com";
        user = StandIns.unique("invitee") + "@example.com";
        String kept = StandIns.unique("f") + "_hp";
        String declined = StandIns.unique("f") + "_hp";
        StandIns.feeder(kept, admin);
        StandIns.feeder(declined, admin);
        main = AppDriver.signIn(admin, "secret1");
        // Both shares go out while the admin is signed in, because share() reads the current user
        // as the sharer.
        share(kept, user);
        share(declined, user);
        AppDriver.idle(500);
        logOut();

        main = AppDriver.signIn(user, "secret1");
        // Before accepting, the shared feeder must not be on the invitee's device list.
        assertEquals(-1, AppDriver.deviceRow(((ListView) main.findViewById(R.id.main_device_list)).getAdapter(), kept, false));
        ServiceMessageActivity messages = openMessages(main);
        RefreshListView list = messages.findViewById(R.id.mXListView);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        AppDriver.waitUntil("the two invitations", 5000, () -> rows.getCount() == 2);
        // The two invitations can arrive in either order, so the kept feeder's row is found by its
        // sender.
        int keptAt = kept.equals(((Message) rows.getItem(0)).getMsg_from_user()) ? 0 : 1;
        View keptRow = rows.getView(keptAt, null, list);
        assertEquals(View.VISIBLE, keptRow.findViewById(R.id.select_item_1).getVisibility());
        keptRow.findViewById(R.id.select_item_1).performClick();
        // select_item_1 accepts on the kept row; select_item_2 answers the other row, and
        // afterwards only the kept feeder shows up on the main screen.
        rows.getView(1 - keptAt, null, list).findViewById(R.id.select_item_2).performClick();
        AppDriver.waitUntil("both invitations answered", 5000, () -> "1".equals(((Message) rows.getItem(0)).getMsg_read())
                && "1".equals(((Message) rows.getItem(1)).getMsg_read()));
        // Once answered, the row hides its accept button.
        assertEquals(View.GONE, rows.getView(keptAt, null, list).findViewById(R.id.select_item_1).getVisibility());
        // The main screen behind the inbox syncs the device list from the server again.
        ListView devices = main.findViewById(R.id.main_device_list);
        AppDriver.waitUntil("the feeder on the main screen", 15000, () -> AppDriver.deviceRow(devices.getAdapter(), kept, false) >= 0);
        assertEquals(-1, AppDriver.deviceRow(devices.getAdapter(), declined, false));
        // Accepting also adds the feeder to the XMPP roster under its id with the "@yixin" domain.
        assertTrue(OpenFireManager.getRoster().getEntry(kept + "@yixin") != null);
        logOut();

        main = AppDriver.signIn(user, "secret1");
        ListAdapter again = ((HeaderViewListAdapter) ((RefreshListView) openMessages(main).findViewById(R.id.mXListView)).getAdapter()).getWrappedAdapter();
        // After signing in again, the invitations come from the server already marked read.
        AppDriver.waitUntil("the invitations from the server", 5000, () -> again.getCount() == 2
                && "1".equals(((Message) again.getItem(0)).getMsg_read()) && "1".equals(((Message) again.getItem(1)).getMsg_read()));
    }

    /** Logs out as the account screen does; the login screen it opens is left to the next sign-in. */
    private void logOut() {
        // logout() is given main, and the test expects main to start the login activity next.
        AccountManager.getInstance().logout(main);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The admin's app shares the feeder with {@code invitee}, as the sharing screen sends it. */
    private static void share(String feeder, String invitee) {
        // Every permission is switched on and the share is marked open.
        SharingAccount account = new SharingAccount();
        account.setUsername(invitee);
        // Reads whoever is signed in right now, so callers must sign in as the admin first.
        account.setSharer(O2obUserManager.getInstance().getUser().getUsername());
        account.setOpenStatus(true);
        account.setVideoPermission(true);
        account.setFeedPermission(true);
        account.setCallPermission(true);
        account.setPhotoPermission(true);
        // The command goes straight to the feeder over OpenFire, without the sharing screen.
        OpenFireManager.sendMessage(feeder, DeviceCommandDispatcher.buildCommand((byte) 38, new Gson().toJson(account)));
    }

    /** The inbox, opened from the main screen's left menu. */
    private ServiceMessageActivity openMessages(MainActivity main) {
        // Clicking the menu row only starts an intent; the inbox is built from that intent, as the
        // system would do.
        main.findViewById(R.id.menu_service_message).performClick();
        // setup() takes the inbox through create, start and resume; the controller is kept for
        // later lifecycle calls.
        controller = Robolectric.buildActivity(ServiceMessageActivity.class, AppDriver.nextStarted(main, 2000)).setup();
        AppDriver.foreground(ServiceMessageActivity.class);
        return controller.get();
    }

    /** A message a feeder pushed to {@code to}, kept by the stand-in server. */
    private static void pushed(String to, String type, String text) {
        // The recipient and the message text are URL-encoded; the type goes in as given, and the
        // sender is always the same fixed feeder id.
        StandIns.get("/standin/message?to=" + StandIns.encode(to) + "&from=f1_hp&type=" + type + "&msg=" + StandIns.encode(text));
    }
}
