/*
 * Drives RoomActivity, the screen for one feeder, against the StandIns server and its XMPP host.
 * The tests cover the feeding summary and month chart, feeding and over-feeding, feed plans in the
 * sliding menu, reboot, live video, snapshots, intercom, and a shared user's permissions. Each
 * test gets a new feeder and account through openRoom or StandIns.feeder, then signs in with
 * AppDriver. It opens the room from the device list and keeps the ActivityController in
 * controller, so that rotate can reconfigure the room and tearDown can destroy it. setUp brings
 * the app to the foreground and marks storage mounted and Wi-Fi connected before any room is
 * built. Other phones are Smack connections that send JSON commands to the feeder's address.
 */
package com.galberex.hp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.galberex.hp.AppDriver;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.FeedPlan;
import com.galberex.hp.StandIns;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.core.device.AppPreferences;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.core.sync.AudioMessageManager;
import com.galberex.hp.fragment.VideoAreaFragment;
import com.galberex.hp.fragment.VideoPageSlidingMenu;
import com.galberex.hp.view.chart.LineView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    /**
     * The signed-in account of the current test, set by openRoom.
     */
    private String user;
    /**
     * The current test's feeder id. command, subscribe, storedDevice and deviceRow all read it, so
     * openRoom or the test itself must set it first.
     */
    private String feeder;
    /**
     * Null until a room is opened. tearDown uses it to destroy the room, and rotate uses it to
     * deliver configuration changes.
     */
    private ActivityController<RoomActivity> controller;

    @Before
    public void setUp() {
        StandIns.point();
        AppDriver.foreground(RoomActivity.class);
        Context context = RuntimeEnvironment.getApplication();
        // The phone has its storage mounted and is on Wi-Fi.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    @Test
    public void roomShowsTheFeedersSummaryAndMonthChart() {
        RoomActivity room = openRoom(null);
        assertEquals(View.VISIBLE, room.findViewById(R.id.room_detail_roomTitle).getVisibility());
        assertEquals(View.VISIBLE, room.findViewById(R.id.room_footbar).getVisibility());
        LineView chart = room.findViewById(R.id.ll_acharView);
        // The chart becomes visible asynchronously, so its visibility is polled for up to 6 s.
        AppDriver.waitUntil("the chart shown", 6000, () -> chart.getVisibility() == View.VISIBLE);
        // LineView keeps its points and day labels in private fields, which are read by
        // reflection. The two lists pair up by index.
        List<Integer> values = ReflectionHelpers.getField(chart, "dataList");
        List<String> days = ReflectionHelpers.getField(chart, "bottomTextList");
        assertEquals(days.size(), values.size());
        assertTrue(values.size() >= 29);
        // Every full day of the month fed both seeded plans of two portions.
        for (int i = 0; i < 29; i++) {
            assertEquals(Integer.valueOf(4), values.get(i));
        }
        // The summary's fed-today count must equal the chart's last point.
        assertEquals(String.valueOf(values.get(values.size() - 1)), text(room, R.id.mTxt_feeding_copies));
        assertEquals(room.getString(R.string.room_detail_feed_lastfeedTime), text(room, R.id.feedingDetail_desc_line2));
        assertEquals("2", text(room, R.id.last_feeding_copies));
        // Which seeded time counts as last and which as next depends on the clock when the test
        // runs, so either time is accepted.
        assertTrue(Arrays.asList("08:00", "18:00").contains(text(room, R.id.last_feeding_time)));
        assertEquals("2", text(room, R.id.next_feeding_copies));
        assertTrue(Arrays.asList("08:00", "18:00").contains(text(room, R.id.next_feeding_time)));
    }

    @Test
    public void bothFeedButtonsFeedAndRefreshTheSummary() {
        // Firmware version 15 is passed only here. The other tests leave the version off the
        // request.
        RoomActivity room = openRoom(15);
        Button feed = room.findViewById(R.id.img_menu_feedpet);
        String success = room.getString(R.string.feed_success);
        // A one-element array lets the lambdas read the count from the previous round. -1 means no
        // round has run yet.
        int[] fedToday = { -1 };
        // Feeds once through each fanned-out button, first btn_cg and then btn_dg.
        for (int button : new int[] { R.id.btn_cg, R.id.btn_dg }) {
            // The feed button is disabled while a feed is in progress, so each round waits until
            // it is free again.
            AppDriver.waitUntil("the feed button free", 7000, feed::isEnabled);
            // Clears the previous round's success toast so that it can't satisfy this round's
            // wait.
            ShadowToast.reset();
            feed.performClick();
            AppDriver.waitUntil("the feed buttons fanned out", 3000,
                    () -> room.findViewById(R.id.btn_cg_parent).getVisibility() == View.VISIBLE
                            && room.findViewById(button).hasOnClickListeners());
            // The buttons take half a second to fan out, and end inside the window.
            AppDriver.idle(700);
            // For each button, its top must be at or below 0 and its bottom no lower than the
            // decor view's height.
            for (int parent : new int[] { R.id.btn_cg_parent, R.id.btn_dg_parent }) {
                int[] at = new int[2];
                room.findViewById(parent).getLocationInWindow(at);
                assertTrue("the fanned-out buttons inside the window", at[1] >= 0
                        && at[1] + room.findViewById(parent).getHeight() <= room.getWindow().getDecorView().getHeight());
            }
            room.findViewById(button).performClick();
            // Toasts were reset just before the click, so only this feed's toast can match.
            AppDriver.waitUntil("the feed result", 5000, () -> success.equals(ShadowToast.getTextOfLatestToast()));
            AppDriver.waitUntil("the buttons folded and the feed in progress", 3000,
                    () -> room.findViewById(R.id.btn_cg_parent).getVisibility() == View.GONE && !feed.isEnabled());
            // The last feeding is this one portion, and today's portions count it.
            int before = fedToday[0];
            // In the first round there is no earlier count, so only last_feeding_copies is
            // checked. In later rounds the count must grow by exactly one, for example from 4 to
            // 5.
            AppDriver.waitUntil("the summary refreshed", 5000, () -> "1".equals(text(room, R.id.last_feeding_copies))
                    && (before < 0 || Integer.parseInt(text(room, R.id.mTxt_feeding_copies)) == before + 1));
            // Stored for the next round's comparison.
            fedToday[0] = Integer.parseInt(text(room, R.id.mTxt_feeding_copies));
        }
    }

    @Test
    public void overFeedAsksAndItsConfirmForcesTheFeed() {
        RoomActivity room = openRoom(null);
        Button feed = room.findViewById(R.id.img_menu_feedpet);
        String success = room.getString(R.string.feed_success);
        String overFeed = room.getString(R.string.message_dialog_pet_over_feed);
        Dialog[] asked = { null };
        // Long-clicks up to 10 times until the over-feed dialog appears. Each try waits for either
        // that dialog or a success toast, so a feed that simply succeeds leads to another try.
        for (int i = 0; i < 10 && asked[0] == null; i++) {
            ShadowToast.reset();
            feed.performLongClick();
            AppDriver.waitUntil("a feed result", 5000, () -> {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing() && overFeed.equals(dialogText(dialog))) {
                    asked[0] = dialog;
                }
                return asked[0] != null || success.equals(ShadowToast.getTextOfLatestToast());
            });
        }
        // Fails if ten tries all fed without the question being asked.
        assertTrue("the over-feed question", asked[0] != null);
        ShadowToast.reset();
        // Confirming the question must still feed, which shows as a fresh success toast after the
        // reset.
        asked[0].findViewById(R.id.confirm).performClick();
        AppDriver.waitUntil("the forced feed", 5000, () -> success.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void feedPlansFollowTheFeeder() {
        RoomActivity room = openRoom(null);
        VideoPageSlidingMenu menu = openDrawer(room);
        ListView list = room.findViewById(R.id.timeListView);
        // The new feeder starts with the two seeded plans, 08:00 and 18:00.
        AppDriver.waitUntil("the two plans", 5000, () -> times(menu).equals(Arrays.asList("08:00", "18:00")));

        room.findViewById(R.id.addPlanTime).performClick();
        // Adding a plan appends a row at position 2 right away, before the feeder has it.
        assertEquals(3, list.getAdapter().getCount());
        View added = row(list, 2);
        added.findViewById(R.id.layout_settime).performClick();
        // 0730 is typed on the dialog's keypad and must read back as 07:30.
        typeTime("0730");
        row(list, 2).findViewById(R.id.mBtn_confirm_modify).performClick();
        // The plans come back sorted, so the new one is first. getIsNeedAdd turning false shows
        // that it is no longer pending.
        AppDriver.waitUntil("the added plan", 5000, () -> times(menu).equals(Arrays.asList("07:30", "08:00", "18:00"))
                && !menu.feedPlans.get(0).getIsNeedAdd());

        // Row 0 is now 07:30. Changing it to 20:15 moves it to the end of the sorted list.
        row(list, 0).findViewById(R.id.layout_settime).performClick();
        typeTime("2015");
        AppDriver.waitUntil("the changed time", 5000, () -> times(menu).equals(Arrays.asList("08:00", "18:00", "20:15")));

        // Row 2 is now 20:15. Choosing the third count in the portion dialog must set that plan's
        // score to 3.
        row(list, 2).findViewById(R.id.layout_numset).performClick();
        Dialog count = ShadowDialog.getLatestDialog();
        count.findViewById(R.id.mImg_food_count3).performClick();
        count.findViewById(R.id.layout_feed_confirm).performClick();
        AppDriver.waitUntil("the changed portions", 5000, () -> menu.feedPlans.get(2).getFeedScore() == 3);

        ((CheckBox) row(list, 2).findViewById(R.id.upSwitchBox)).setChecked(false);
        // Unchecking the switch keeps the plan in the list with status 0.
        AppDriver.waitUntil("the plan off", 5000, () -> menu.feedPlans.get(2).getPlanStatus() == 0);

        // Deletes row 0, 08:00, after a confirm dialog, leaving 18:00 and 20:15.
        row(list, 0).findViewById(R.id.item_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        AppDriver.waitUntil("the deleted plan", 5000, () -> times(menu).equals(Arrays.asList("18:00", "20:15")));

        // The recommendation dialog: choosing mLinear_zhengchang and confirming opens a second
        // dialog. Its confirm replaces every plan with 09:00, 12:00 and 17:00, the first of them
        // with score 3.
        room.findViewById(R.id.mtxt_tjfa).performClick();
        Dialog recommend = ShadowDialog.getLatestDialog();
        recommend.findViewById(R.id.mLinear_zhengchang).performClick();
        recommend.findViewById(R.id.layout_tjjh_confirm).performClick();
        // Gives the second dialog time to show before getLatestDialog reads it.
        AppDriver.idle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        AppDriver.waitUntil("the recommended plans", 5000, () -> times(menu).equals(Arrays.asList("09:00", "12:00", "17:00"))
                && menu.feedPlans.get(0).getFeedScore() == 3);
    }

    @Test
    public void aThirteenthPlanShowsTheLimit() {
        RoomActivity room = openRoom(null);
        VideoPageSlidingMenu menu = openDrawer(room);
        ListView list = room.findViewById(R.id.timeListView);
        AppDriver.waitUntil("the two plans", 5000, () -> menu.feedPlans.size() == 2);
        // Adds plans 3 to 12 one at a time, each confirmed at row n-1 without setting a time. Each
        // add waits until the menu holds n plans and none is pending.
        for (int n = 3; n <= 12; n++) {
            room.findViewById(R.id.addPlanTime).performClick();
            row(list, n - 1).findViewById(R.id.mBtn_confirm_modify).performClick();
            // A final copy of n for the lambda.
            int expected = n;
            AppDriver.waitUntil("plan " + n + " on the feeder", 5000, () -> menu.feedPlans.size() == expected
                    && !menu.feedPlans.stream().anyMatch(FeedPlan::getIsNeedAdd));
        }
        // A thirteenth add must leave the list at 12 rows and show the feed_limit dialog.
        room.findViewById(R.id.addPlanTime).performClick();
        assertEquals(12, list.getAdapter().getCount());
        assertEquals(room.getString(R.string.feed_limit), dialogText(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void rebootTakesTheFeederOfflineAndItsButtonComesBackAfterTheResult() {
        RoomActivity room = openRoom(null);
        View banner = room.findViewById(R.id.layout_room_network_not_available);
        TextView bannerText = room.findViewById(R.id.device_status_message_alert);
        // The offline banner is hidden while the feeder is online.
        assertEquals(View.GONE, banner.getVisibility());
        openDrawer(room);
        View reboot = room.findViewById(R.id.mRel_reboot_device);
        reboot.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // The reboot button is disabled soon after the reboot is confirmed, and stays disabled
        // while the feeder is offline.
        AppDriver.waitUntil("the reboot button disabled", 2000, () -> !reboot.isEnabled());
        String ready = room.getString(R.string.ready_restart_success);
        AppDriver.waitUntil("the reboot accepted", 5000, () -> ready.equals(ShadowToast.getTextOfLatestToast()));
        String offline = room.getString(R.string.message_device_offline);
        AppDriver.waitUntil("the offline banner", 5000, () -> banner.getVisibility() == View.VISIBLE
                && offline.contentEquals(bannerText.getText()));
        assertFalse(reboot.isEnabled());
        // Allows up to 15 s for the feeder to return, which must both re-enable the button and
        // hide the banner.
        AppDriver.waitUntil("the feeder back", 15000, () -> reboot.isEnabled() && banner.getVisibility() == View.GONE);
    }

    @Test
    public void liveVideoPlaysTogglesGoesFullScreenAndStops() {
        RoomActivity room = openRoom(null);
        VideoAreaFragment video = (VideoAreaFragment) room.getSupportFragmentManager().findFragmentById(R.id.surfaceframe);
        ImageView play = room.findViewById(R.id.video_play);
        waitForMicrophone();
        play.performClick();
        // iceConnected is a static field of VideoAreaFragment. The test waits up to 15 s for it to
        // report the call as set up.
        AppDriver.waitUntil("the live video", 15000, () -> VideoAreaFragment.iceConnected);
        AppDriver.waitUntil("the pause icon", 2000, () -> drawableOf(play) == R.drawable.btn_pause_video);

        ImageView voice = room.findViewById(R.id.video_voice);
        assertEquals(R.drawable.surface_voiceopen, drawableOf(voice));
        voice.performClick();
        // Voice switches the feeder's sound off. This is seen through the stored Device row's
        // audio status reaching 0.
        AppDriver.waitUntil("the feeder's sound off", 5000, () -> storedDevice().getDeviceAudioStatus() == 0);
        assertEquals(R.drawable.surface_voiceclose, drawableOf(voice));

        ImageView led = room.findViewById(R.id.mBtn_room_led6);
        // The LED status is read before the click and must flip, for example from 0 to 1. The icon
        // must then be open_led6 if the status was 0 before, and close_led6 if it was 1.
        int ledBefore = storedDevice().getDeviceLed6Status();
        led.performClick();
        AppDriver.waitUntil("the feeder's LED switched", 5000, () -> storedDevice().getDeviceLed6Status() == 1 - ledBefore);
        assertEquals(ledBefore == 0 ? R.drawable.open_led6 : R.drawable.close_led6, drawableOf(led));

        // fit_screen must request landscape. rotate checks that request and applies the land
        // qualifier, because Robolectric does not rotate the screen itself.
        room.findViewById(R.id.fit_screen).performClick();
        rotate(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, "land");
        assertEquals(View.GONE, room.findViewById(R.id.room_detail_roomTitle).getVisibility());
        assertEquals(View.GONE, room.findViewById(R.id.room_footbar).getVisibility());
        assertEquals(View.GONE, room.findViewById(R.id.ll_acharView).getVisibility());
        // In full screen, back must request portrait rather than leave, so the room must not be
        // finishing.
        room.findViewById(R.id.room_detail_backtoRoomList).performClick();
        rotate(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, "port");
        assertEquals(View.VISIBLE, room.findViewById(R.id.room_detail_roomTitle).getVisibility());
        assertEquals(View.VISIBLE, room.findViewById(R.id.room_footbar).getVisibility());
        AppDriver.waitUntil("the chart back", 3000, () -> room.findViewById(R.id.ll_acharView).getVisibility() == View.VISIBLE);
        assertFalse(room.isFinishing());

        // A second press ends the call. iceConnected clears at once, iceConnecting is false, and
        // the icon returns to selector_video.
        play.performClick();
        assertFalse(VideoAreaFragment.iceConnected);
        AppDriver.waitUntil("the play icon", 2000, () -> drawableOf(play) == R.drawable.selector_video);
        assertFalse(video.iceConnecting);
    }

    @Test
    public void aFeederWatchedByAnotherUserIsBusy() throws Exception {
        RoomActivity room = openRoom(null);
        // A second user on its own connection. It is disconnected in finally so that a failed wait
        // doesn't leave it signed in.
        XMPPConnection other = xmpp(StandIns.unique("watcher") + "@example.com");
        try {
            // The other user sends command type 19 before play is pressed. Play must then show the
            // in-the-call dialog and leave iceConnected false.
            command(other, 19, new JSONObject());
            waitForMicrophone();
            room.findViewById(R.id.video_play).performClick();
            String busy = room.getString(R.string.message_dialog_in_the_call);
            AppDriver.waitUntil("the busy message", 12000, () -> {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && busy.equals(dialogText(dialog));
            });
            assertFalse(VideoAreaFragment.iceConnected);
            assertEquals(R.drawable.selector_video, drawableOf(room.findViewById(R.id.video_play)));
        } finally {
            other.disconnect();
        }
    }

    @Test
    public void snapshotLandsInTheAlbumAndItsThumbnailOpensSharing() {
        RoomActivity room = openRoom(null);
        waitForMicrophone();
        room.findViewById(R.id.video_play).performClick();
        AppDriver.waitUntil("the live video", 15000, () -> VideoAreaFragment.iceConnected);
        // The album's file names before the capture. The snapshot is the one name that appears
        // afterwards.
        Set<String> before = album();
        room.findViewById(R.id.img_menu_capture).performClick();
        AppDriver.waitUntil("the snapshot in the album", 5000, () -> album().size() > before.size());
        Set<String> added = album();
        added.removeAll(before);
        String photo = added.iterator().next();
        SimpleDraweeView thumbnail = room.findViewById(R.id.picshow);
        SimpleDraweeView flying = room.findViewById(R.id.anim_picshow);
        AppDriver.waitUntil("the snapshot flown into the thumbnail", 5000,
                () -> String.valueOf(thumbnail.getController()).contains("albumpic/" + photo));
        assertEquals(View.GONE, flying.getVisibility());
        assertTrue(room.findViewById(R.id.img_menu_capture).isEnabled());

        thumbnail.performClick();
        // The thumbnail must start HappyPetMainActivity on the picture folder with the share
        // extra.
        Intent album = AppDriver.nextStarted(room, 2000);
        assertEquals(HappyPetMainActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("PictureFolder", album.getStringExtra("action"));
        assertEquals("share", album.getStringExtra("extra"));
    }

    @Test
    public void intercomRecordingIsUploadedAndPlayedByTheFeeder() throws IOException {
        RoomActivity room = openRoom(null);
        // Every source the shadow MediaPlayer opens reports a 3000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Button intercom = room.findViewById(R.id.img_menu_intercom);
        waitForMicrophone();
        // The long click starts the recording. The file is then written by the test itself before
        // release.
        intercom.performLongClick();
        // What the microphone would have recorded meanwhile.
        File recording = new File(AudioMessageManager.getIntercomAudioDir(), feeder + ".amr");
        Files.write(recording.toPath(), new byte[4096]);
        // Lifting the finger ends the recording. The feeder's answer shows as the intercom_success
        // toast.
        release(intercom);
        String played = room.getString(R.string.intercom_success);
        AppDriver.waitUntil("the feeder's answer", 8000, () -> played.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anIntercomRecordingUnderTwoSecondsIsTooShort() {
        RoomActivity room = openRoom(null);
        Button intercom = room.findViewById(R.id.img_menu_intercom);
        waitForMicrophone();
        // Released right after the long click, with neither the file nor the media duration that
        // the previous test provides.
        intercom.performLongClick();
        release(intercom);
        String tooShort = room.getString(R.string.recordToShort);
        AppDriver.waitUntil("the too-short toast", 5000, () -> tooShort.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ownerChangesASharedUsersPermissionsThenCancelsTheShare() throws Exception {
        String owner = StandIns.unique("owner") + "@example.com";
        // The owner's feeder is created through StandIns.feeder instead of openRoom, so the feeder
        // field is set here for command and subscribe.
        feeder = StandIns.unique("f") + "_hp";
        StandIns.feeder(feeder, owner);
        String guest = StandIns.unique("guest") + "@example.com";
        XMPPConnection ownerPhone = xmpp(owner);
        try {
            // Command 38 from the owner carries share's permissions with everything allowed. The
            // guest then subscribes to the feeder and disconnects before the app signs in as that
            // guest.
            command(ownerPhone, 38, share(owner, guest, true));
            XMPPConnection guestPhone = xmpp(guest);
            subscribe(guestPhone);
            guestPhone.disconnect();
            RoomActivity room = openRoomAs(guest);
            Button feed = room.findViewById(R.id.img_menu_feedpet);
            Button intercom = room.findViewById(R.id.img_menu_intercom);
            Button capture = room.findViewById(R.id.img_menu_capture);
            assertTrue(feed.isEnabled() && intercom.isEnabled() && capture.isEnabled());

            // Resending with allowed false must disable feed, intercom and capture, and show
            // textview_menu_feedpet.
            command(ownerPhone, 38, share(owner, guest, false));
            AppDriver.waitUntil("the permissions taken", 5000, () -> !feed.isEnabled() && !intercom.isEnabled() && !capture.isEnabled());
            assertEquals(View.VISIBLE, room.findViewById(R.id.textview_menu_feedpet).getVisibility());

            command(ownerPhone, 38, share(owner, guest, true));
            AppDriver.waitUntil("the permissions given", 5000, () -> feed.isEnabled() && intercom.isEnabled() && capture.isEnabled());

            // Command 41 with the guest's name makes the room start MainActivity and finish.
            JSONObject cancel = new JSONObject();
            cancel.put("sharingPsd", "");
            cancel.put("username", guest);
            command(ownerPhone, 41, cancel);
            Intent list = AppDriver.nextStarted(room, 5000);
            assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
            assertTrue(room.isFinishing());
        } finally {
            ownerPhone.disconnect();
        }
    }


    /** Leaves the room as a person would, so that its call ends (the call state is the app's static). */
    @After
    public void tearDown() {
        // Skipped if no room was opened or it is already destroyed. pause, stop and destroy run in
        // lifecycle order, and the idle lets posted work finish.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
            AppDriver.idle(200);
        }
    }

    // ---- helpers ----

    /** A new feeder bound to a new user (with firmware {@code version} if given), its room opened from the device list. */
    private RoomActivity openRoom(Integer version) {
        // New names on every call. The feeder is created with this user as its admin through a
        // StandIns GET, with &version= added only when a version is given, for example
        // &version=15.
        user = StandIns.unique("room") + "@example.com";
        feeder = StandIns.unique("f") + "_hp";
        StandIns.get("/standin/feeder?id=" + StandIns.encode(feeder) + "&admin=" + StandIns.encode(user) + (version == null ? "" : "&version=" + version));
        return openRoomAs(user);
    }

    /** Signs {@code account} in and opens the feeder's room from the device list. */
    private RoomActivity openRoomAs(String account) {
        MainActivity main = AppDriver.signIn(account, "secret1");
        ListView list = main.findViewById(R.id.main_device_list);
        // Waits first for the feeder to appear in the list at all, then for it to show as online.
        AppDriver.waitUntil("the feeder in the list", 8000, () -> deviceRow(list, false) >= 0);
        // The first sign-in learns the devices after their presence arrived; their state is asked for.
        AccountManager.getInstance().refreshDeviceStatuses();
        AppDriver.waitUntil("the feeder online in the list", 8000, () -> deviceRow(list, true) >= 0);
        // The row view is built straight from the adapter. Its jump arrow starts RoomActivity, and
        // that intent is captured and built into a controller by hand.
        View item = list.getAdapter().getView(deviceRow(list, true), null, list);
        item.findViewById(R.id.img_jump2nextpage).performClick();
        Intent next = AppDriver.nextStarted(main, 5000);
        assertEquals(RoomActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(RoomActivity.class, next).setup();
        RoomActivity room = controller.get();
        TextView copies = room.findViewById(R.id.mTxt_feeding_copies);
        // The room counts as loaded once the fed-today count has text and the last feeding time is
        // visible.
        AppDriver.waitUntil("the device info", 6000, () -> copies.getText().length() > 0
                && room.findViewById(R.id.last_feeding_time).getVisibility() == View.VISIBLE);
        return room;
    }

    private void waitForMicrophone() {
        // Polls AppPreferences until audio permission reads as allowed, then idles 200 ms. Every
        // test calls this before pressing play or intercom.
        AppDriver.waitUntil("the microphone probed", 3000, AppPreferences::isAudioPermissionAllowed);
        AppDriver.idle(200);
    }

    /** Lifts the finger off a pressed button. */
    private static void release(View button) {
        // Down time and event time are both the current uptime. The ACTION_UP at 0,0 ends the
        // press begun by the long click.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private void rotate(int requested, String qualifier) {
        // requested must match what the room asked for before the qualifier is applied.
        assertEquals(requested, controller.get().getRequestedOrientation());
        // The + prefix adds to the current qualifiers instead of replacing them.
        RuntimeEnvironment.setQualifiers("+" + qualifier);
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        AppDriver.idle(200);
    }

    private Device storedDevice() {
        // Looks up the Device row for the signed-in user and this test's feeder through
        // DeviceManager.
        return DeviceManager.getInstance().findDevice(O2obUserManager.getInstance().getUser().getUsername(), feeder);
    }

    private static int drawableOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static Set<String> album() {
        // list() returns null when the directory does not exist, which is treated as an empty
        // album.
        String[] names = new File(FileUploadUtil.getAlbumPicDir()).list();
        return new HashSet<>(names == null ? Collections.emptyList() : Arrays.asList(names));
    }

    /** Another phone signed in to the XMPP server as {@code username}. */
    private static XMPPConnection xmpp(String username) throws XMPPException {
        // Uses PLAIN at priority 0, with security disabled and reconnection off, so a dropped
        // connection is not retried.
        SASLAuthentication.supportSASLMechanism("PLAIN", 0);
        ConnectionConfiguration config = new ConnectionConfiguration(StandIns.HOST, StandIns.XMPP_PORT, StandIns.HOST);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        // accept_all makes the roster accept every incoming subscription request, which subscribe
        // relies on.
        connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        // An '@' cannot appear in the local part of the JID, so it is escaped as \40. The password
        // and the phone resource are fixed.
        connection.login(username.replace("@", "\\40"), "secret1", "phone");
        return connection;
    }

    /** Sends the feeder a command from another phone. */
    private void command(XMPPConnection phone, int type, JSONObject content) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("COMMAND_TYPE", type);
        // CUID is the local part of the connection's JID, the text before its first @.
        body.put("CUID", phone.getUser().substring(0, phone.getUser().indexOf('@')));
        body.put("CONTENT", content);
        // Sent as a chat message to the feeder's JID, with the JSON as the body.
        Message message = new Message(feeder + "@yixin", Message.Type.chat);
        message.setBody(body.toString());
        phone.sendPacket(message);
    }

    /** Subscribes the phone's user and the feeder to each other, as accepting a share does. */
    private void subscribe(XMPPConnection phone) {
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(feeder + "@yixin");
        phone.sendPacket(subscribe);
        // The type both means that each side now receives the other's presence.
        AppDriver.waitUntil("the mutual subscription", 5000, () -> {
            RosterEntry entry = phone.getRoster().getEntry(feeder + "@yixin");
            return entry != null && entry.getType() == RosterPacket.ItemType.both;
        });
    }

    /**
     * OpenStatus and VideoPermission are always true. allowed sets the feed, call and photo
     * permissions together.
     */
    private static JSONObject share(String owner, String guest, boolean allowed) throws JSONException {
        JSONObject account = new JSONObject();
        account.put("username", guest);
        account.put("sharer", owner);
        account.put("sharingPasswd", "");
        account.put("OpenStatus", true);
        account.put("VideoPermission", true);
        account.put("FeedPermission", allowed);
        account.put("CallPermission", allowed);
        account.put("PhotoPermission", allowed);
        return account;
    }

    private int deviceRow(ListView list, boolean online) {
        return AppDriver.deviceRow(list.getAdapter(), feeder, online);
    }

    private static VideoPageSlidingMenu openDrawer(RoomActivity room) {
        // Opens the sliding menu, waits 300 ms, then returns the menu fragment that the tests read
        // feedPlans from.
        room.findViewById(R.id.openSlidingMenu).performClick();
        AppDriver.idle(300);
        return (VideoPageSlidingMenu) room.getSupportFragmentManager().findFragmentById(R.id.room_sliding_menu);
    }

    private static View row(ListView list, int position) {
        // A fresh row view from the adapter rather than an on-screen child, so any position works
        // whatever is scrolled into view.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> times(VideoPageSlidingMenu menu) {
        List<String> times = new ArrayList<>();
        // Iterates a copy of feedPlans, so a change to the list during the loop can't break it.
        for (FeedPlan plan : new ArrayList<>(menu.feedPlans)) {
            times.add(plan.getFeedTime());
        }
        return times;
    }

    /** Types four digits into the time dialog on screen and confirms. */
    private static void typeTime(String digits) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup table = dialog.findViewById(R.id.numinputtable_time);
        // Each digit is clicked by its key's label, for example 2015 clicks 2, 0, 1 and 5,
        // followed by the confirm key.
        for (char digit : digits.toCharArray()) {
            key(table, String.valueOf(digit)).performClick();
        }
        key(table, dialog.getContext().getString(R.string.message_dialog_confirm)).performClick();
        AppDriver.idle(200);
    }

    private static View key(ViewGroup table, String label) {
        // Every child of every row is cast to Button, so the keypad must hold nothing else.
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                if (label.contentEquals(((Button) row.getChildAt(c)).getText())) {
                    return row.getChildAt(c);
                }
            }
        }
        // Fails the test with the missing label rather than returning null.
        throw new AssertionError("no key " + label);
    }

    private static String dialogText(Dialog dialog) {
        TextView message = dialog.findViewById(R.id.dialog_message);
        // Returns null when the dialog has no dialog_message view, so callers can compare it with
        // equals.
        return message == null ? null : message.getText().toString();
    }

    private static String text(RoomActivity room, int id) {
        return ((TextView) room.findViewById(id)).getText().toString();
    }

}
