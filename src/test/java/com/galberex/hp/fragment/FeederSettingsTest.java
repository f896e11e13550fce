/*
 * Exercises the feeder settings screens that are reached from a room's drawer, each against a
 * feeder registered for a newly signed-in user. openRoom stores the feeder id, waits until the
 * feeder is listed online on the main screen, and builds its room. fromDrawer then clicks a drawer
 * row and builds the started settings screen. Replies arrive asynchronously, so the tests poll
 * with AppDriver.waitUntil on view state, toasts, or the Device record that stored() reads. Some
 * tests also read the server directly through serverBytes. The feeder field is the shared state:
 * stored, serverFeedAudio and deviceRow all need openRoom to have run first.
 */
package com.galberex.hp.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ViewFlipper;
import android.widget.TextView;

import com.galberex.hp.AppDriver;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.dao2.FeedPlanManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.StandIns;
import com.galberex.hp.activity.HappyPetMainActivity;
import com.galberex.hp.activity.MainActivity;
import com.galberex.hp.activity.RoomActivity;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.core.state.O2obLoginManager;
import com.galberex.hp.core.sync.AudioMessageManager;
import com.galberex.hp.view.sortlistview.SideBar;
import com.galberex.hp.view.sortlistview.SortAdapter;
import com.galberex.hp.view.sortlistview.SortModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeederSettingsTest {
    /**
     * Id of the feeder created by the latest openRoom call. It is null until openRoom runs, so
     * every helper that reads it requires openRoom first.
     */
    private String feeder;

    @Before
    public void setUp() {
        StandIns.point();
        AppDriver.foreground(RoomActivity.class);
    }

    @Test
    public void deviceDetailShowsWhatTheServerReports() {
        RoomActivity room = openRoom();
        HappyPetMainActivity detail = fromDrawer(room, R.id.mtxt_device_info);
        // Serial, type and firmware are compared exactly; the serial is "SN" followed by the
        // upper-cased feeder id.
        assertEquals("HP-F1", text(detail, R.id.mTxt_equipment_type));
        assertEquals("SN" + feeder.toUpperCase(), text(detail, R.id.mTxt_equipment_sn));
        assertEquals("1.0.14", text(detail, R.id.mTxt_equipment_vs));
        // Only a prefix and a pattern are checked, so any last IP octet and any last three
        // lowercase-hex MAC bytes pass.
        assertTrue(text(detail, R.id.mTxt_equipment_ip).startsWith("192.168.1."));
        assertTrue(text(detail, R.id.mTxt_equipment_mac).matches("02:48:50(:[0-9a-f]{2}){3}"));
    }

    @Test
    public void sensorSettingsSwitchTheFeedersLedAndWeightSensorAndCalibrateFood() {
        RoomActivity room = openRoom();
        HappyPetMainActivity sensors = fromDrawer(room, R.id.mRel_weight_sensor_control);
        // The test waits for the settings layout to become visible before it reads the remaining
        // food or the checkboxes.
        AppDriver.waitUntil("the feeder's sensor state (97)", 5000,
                () -> sensors.findViewById(R.id.sensor_setting_layout).getVisibility() == View.VISIBLE);
        assertEquals("1500g", text(sensors, R.id.mTxt_left_food));
        CheckBox led = sensors.findViewById(R.id.mChe_status_led_control);
        CheckBox weight = sensors.findViewById(R.id.mChe_weight_sensor_control);
        assertTrue(led.isChecked() && weight.isChecked());

        led.performClick();
        // The LED change is confirmed through the stored Device record reaching 0, not through the
        // checkbox.
        AppDriver.waitUntil("the LED off in the database (95)", 5000, () -> stored().getIndicateLightStatus() == 0);
        weight.performClick();
        // Switching the weight sensor off hides the control layout; the two assertions after the
        // wait check the stored status and that the LED checkbox stayed unchecked.
        AppDriver.waitUntil("the weight sensor off (96)", 5000,
                () -> sensors.findViewById(R.id.layout_control_view).getVisibility() == View.GONE);
        assertEquals(0, (int) stored().getWeightSensorStatus());
        assertFalse(led.isChecked());

        // The sensor is switched back on, and the control layout is visible again, before
        // calibration is started.
        weight.performClick();
        AppDriver.waitUntil("the weight sensor on (96)", 5000,
                () -> sensors.findViewById(R.id.layout_control_view).getVisibility() == View.VISIBLE);
        sensors.findViewById(R.id.mBtn_adjusting_weight).performClick();
        // Calibration asks for confirmation first; the success toast is only awaited after the
        // dialog's confirm button is pressed.
        confirmDialog();
        AppDriver.waitUntil("the calibration result (98)", 5000,
                () -> getString(R.string.silding_adjusting_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void weightSensorCalibrationOpensReadsCalibratesAndClears() {
        RoomActivity room = openRoom();
        HappyPetMainActivity screen = fromDrawer(room, R.id.mRel_weight_adjusting);
        Button toggle = screen.findViewById(R.id.btn_CZ);

        // Asking for the tare while the sensor is still closed must leave the adjust button
        // disabled.
        screen.findViewById(R.id.btn_get_maopi).performClick();
        assertFalse(screen.findViewById(R.id.btn_adjust).isEnabled());
        toggle.performClick();
        // The toggle's label changes to its close text once the sensor is open, and that label is
        // the only state the test can see.
        AppDriver.waitUntil("the sensor open (-11)", 5000, () -> "关闭称重".equals(toggle.getText().toString()));
        screen.findViewById(R.id.btn_get_maopi).performClick();
        // Reading the tare of 315g is what enables the adjust button.
        AppDriver.waitUntil("the tare (-15)", 5000, () -> "315g".equals(text(screen, R.id.txt_maopi_value)));
        assertTrue(screen.findViewById(R.id.btn_adjust).isEnabled());
        screen.findViewById(R.id.btn_get_weigh).performClick();
        AppDriver.waitUntil("the weight (-17)", 5000, () -> "1500g".equals(text(screen, R.id.txt_weigh_value)));
        screen.findViewById(R.id.btn_adjust).performClick();
        AppDriver.waitUntil("the calibration (-19)", 5000, () -> "success".equals(text(screen, R.id.txt_adjust_result)));
        // Clearing the data is confirmed only by its toast text, so the exact string has to match.
        screen.findViewById(R.id.btn_clear_data).performClick();
        AppDriver.waitUntil("the clear result (-21)", 5000, () -> "清除数据成功!".equals(ShadowToast.getTextOfLatestToast()));
        screen.findViewById(R.id.btn_get_weigh).performClick();
        // After the clear, the weight reads 1815g, which is the earlier 1500g plus the 315g tare,
        // matching the uncalibrated reading that the wait names.
        AppDriver.waitUntil("the uncalibrated weight (-17)", 5000, () -> "1815g".equals(text(screen, R.id.txt_weigh_value)));
        toggle.performClick();
        AppDriver.waitUntil("the sensor closed (-13)", 5000, () -> "打开称重".equals(toggle.getText().toString()));
        // Closing the sensor again empties the weight display.
        assertEquals("", text(screen, R.id.txt_weigh_value));
    }

    @Test
    public void feedSoundSetsVolumeAndSoundAndUploadsAndFetchesTheOwnRecording() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source gets media info with a 2000 ms duration and no preparation delay, so
        // the app's players accept their sources and can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Each player the app creates is collected here, so assertPlaying can later search all of
        // them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        RoomActivity room = openRoom();
        HappyPetMainActivity sound = fromDrawer(room, R.id.mtxt_gexing_recording);
        SeekBar volume = sound.findViewById(R.id.btn_ajust_device_volume);
        // The feeder's volume starts at 5; the drag below must move it away from that value.
        assertEquals(5, volume.getProgress());

        // Dragging to the middle of the track sets a new progress value, and the test then waits
        // until both the stored record and the bar hold that same value.
        drag(volume, 0.5f);
        int chosen = volume.getProgress();
        assertTrue(chosen != 5);
        AppDriver.waitUntil("the volume from the feeder (56)", 5000,
                () -> stored().getDeviceAudioVolume() == chosen && volume.getProgress() == chosen);

        sound.findViewById(R.id.mRb_default_sound2).performClick();
        // A default sound plays the app's own raw resource, addressed by an android.resource URI
        // built from the package and the resource id.
        assertPlaying(players, "android.resource://com.galberex.hp/" + R.raw.cat);
        sound.findViewById(R.id.mRb_default_sound1).performClick();
        assertPlaying(players, "android.resource://com.galberex.hp/" + R.raw.dog);
        CheckBox soundOn = sound.findViewById(R.id.mcb_soundSwitchBox);
        // Unchecking the sound switch stores audio type 0 and disables the record widget; checking
        // it again stores 1.
        soundOn.performClick();
        assertEquals(0, (int) stored().getDeviceAudioType());
        assertFalse(sound.findViewById(R.id.record_widget).isEnabled());
        soundOn.performClick();
        assertEquals(1, (int) stored().getDeviceAudioType());

        // Choosing the own recording stores type 3 straight away, but because the feeder has no
        // own sound yet, its refusal toast is expected next.
        sound.findViewById(R.id.mCb_gexing_record).performClick();
        assertEquals(3, (int) stored().getDeviceAudioType());
        AppDriver.waitUntil("the feeder, with no own sound yet, refusing it (64)", 5000,
                () -> getString(R.string.setFeedAudioFailure).equals(ShadowToast.getTextOfLatestToast()));
        View widget = sound.findViewById(R.id.record_widget);
        assertTrue(widget.isEnabled());
        // The toast log is cleared here, so the later shownToastCount assertion counts only toasts
        // that appear after the recording.
        ShadowToast.reset();
        // A long click starts recording. The seeded Random then writes a repeatable 3000 bytes at
        // the recorder's temp file name, and the ACTION_UP ends the recording.
        widget.performLongClick();
        File dir = new File(AudioMessageManager.getFeedAudioDir(feeder));
        byte[] recorded = new byte[3000];
        new Random(7).nextBytes(recorded);
        // What the microphone would have recorded into the recorder's file.
        Files.write(new File(dir, AudioMessageManager.getTempAudioFileName(feeder)).toPath(), recorded);
        widget.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        File own = new File(dir, AudioMessageManager.getSelfAudioFileName(feeder));
        // When recording ends, the app keeps the file under the own-sound name; the test waits for
        // that file before checking the upload.
        AppDriver.waitUntil("the recording kept", 3000, own::isFile);
        // The upload counts as done when the server returns as many bytes as were recorded; a
        // non-200 reply gives an empty array, so the wait simply keeps polling.
        AppDriver.waitUntil("the upload", 8000, () -> recorded.length == serverFeedAudio().length);
        // The extra second gives a late refusal toast time to appear before the count is checked.
        AppDriver.idle(1000);
        assertEquals("the feeder refused the uploaded sound (64)", 0, ShadowToast.shownToastCount());
        // Deleting the local copy means the reopened screen has to fetch the sound again, which
        // the length and byte comparison below confirm.
        assertTrue(own.delete());

        // Leaving the screen and opening it again from the drawer is what triggers the download of
        // the own sound.
        sound.findViewById(R.id.common_title_button_left).performClick();
        HappyPetMainActivity again = fromDrawer(room, R.id.mtxt_gexing_recording);
        AppDriver.waitUntil("the own sound downloaded", 5000, () -> own.isFile() && own.length() == recorded.length);
        assertArrayEquals(recorded, Files.readAllBytes(own.toPath()));
        again.findViewById(R.id.btn_record_play).performClick();
        assertPlaying(players, own.getAbsolutePath());
    }

    @Test
    public void deviceTimeShowsTheFeedersClockAndSetsAutoTimeTimeAndCity() {
        RoomActivity room = openRoom();
        HappyPetMainActivity time = fromDrawer(room, R.id.mRel_device_time);
        AppDriver.waitUntil("the feeder's clock (92)", 5000,
                () -> time.findViewById(R.id.viewFlipper_devicetime_Set).getVisibility() == View.VISIBLE);
        // While automatic time is on, the system-time row must not be clickable.
        assertEquals("China Standard Time (Beijing)", text(time, R.id.textView_timezongDis));
        CheckBox auto = time.findViewById(R.id.checkBox_Automatically_set);
        assertTrue(auto.isChecked());
        assertFalse(time.findViewById(R.id.relativeLayout_systime).isClickable());

        auto.performClick();
        // Once automatic time is turned off and manual mode is confirmed, the row becomes
        // clickable.
        AppDriver.waitUntil("manual time (88)", 5000, () -> time.findViewById(R.id.relativeLayout_systime).isClickable());
        time.findViewById(R.id.relativeLayout_systime).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so month 2 is March; that is why the shown date
        // is matched as 2031-03-07.
        date.updateDate(2031, 2, 7);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(9, 5);
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        // The pattern accepts minute 05 or 06, so a clock that has moved on by one minute before
        // the value is shown still passes.
        AppDriver.waitUntil("the feeder's new clock (44 newtime -> 88)", 5000,
                () -> text(time, R.id.textView_systimeDis).matches("2031-03-07 09:0[56]"));

        time.findViewById(R.id.relativeLayout_timeZone).performClick();
        ListView cities = time.findViewById(R.id.listview_timezong);
        AppDriver.idle(300);
        String previous = "";
        // The cities must be sorted in ascending string order by sort letter, with "#" entries
        // exempt; previous starts as an empty string, which compares before any letter.
        for (int i = 0; i < cities.getAdapter().getCount(); i++) {
            String letter = ((SortModel) cities.getAdapter().getItem(i)).getSortLetters();
            assertTrue(letter + " after " + previous, previous.compareTo(letter) <= 0 || "#".equals(letter));
            previous = letter;
        }
        SideBar index = time.findViewById(R.id.sidrbar);
        // The touch lands 4.5/27 of the way down the side bar, the middle of the fifth of 27 equal
        // rows, and the assertion below expects that row to scroll to 'E'.
        float y = index.getHeight() * 4.5f / 27;
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        AppDriver.idle(200);
        int firstE = ((SortAdapter) cities.getAdapter()).getPositionForSection('E');
        // Touching a letter scrolls the list so that the first city in that section becomes the
        // first visible row.
        assertEquals(firstE, cities.getFirstVisiblePosition());
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
        int newYork = -1;
        // The loop keeps the index of the last row whose name is the New York entry.
        for (int i = 0; i < cities.getAdapter().getCount(); i++) {
            if ("Eastern Time (New York)".equals(((SortModel) cities.getAdapter().getItem(i)).getName())) {
                newYork = i;
            }
        }
        cities.performItemClick(null, newYork, newYork);
        // The record stores the zone id, not the display name, so the wait compares against
        // America/New_York while the screen shows the display name.
        AppDriver.waitUntil("the feeder's new zone (44 city -> 91)", 5000,
                () -> "America/New_York".equals(stored().getDeviceTimeCity()));
        assertEquals("Eastern Time (New York)", text(time, R.id.textView_timezongDis));
        // Inside the time screen, back returns the flipper to its first child instead of leaving
        // the screen.
        time.onBackPressed();
        assertEquals(0, ((ViewFlipper) time.findViewById(R.id.viewFlipper_devicetime_Set)).getDisplayedChild());
    }

    @Test
    public void cityOnFirmwareBelow8ClearsThePlansAfterConfirming() {
        // Registers the feeder with firmware version 7. The wait that follows ensures its plans
        // are in the local table, so there is something to clear.
        RoomActivity room = openRoom(7);
        AppDriver.waitUntil("the feeder's plans", 5000, () -> !FeedPlanManager.getInstance().findByDevice(feeder).isEmpty());
        HappyPetMainActivity time = fromDrawer(room, R.id.mRel_device_time);
        AppDriver.waitUntil("the feeder's clock (92)", 5000,
                () -> time.findViewById(R.id.viewFlipper_devicetime_Set).getVisibility() == View.VISIBLE);
        time.findViewById(R.id.relativeLayout_timeZone).performClick();
        ListView cities = time.findViewById(R.id.listview_timezong);
        // On this firmware, picking a city opens a dialog about deleting the plans before anything
        // changes.
        cities.performItemClick(null, 0, 0);
        AppDriver.idle(300);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(getString(R.string.message_dialog_deletePlan_CheckUpdateCity),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.confirm).performClick();
        AppDriver.idle(300);
        // The local plans are gone right after confirming. The server's copy is then checked by
        // polling the device info for an empty feedPlans array.
        assertTrue(FeedPlanManager.getInstance().findByDevice(feeder).isEmpty());
        AppDriver.waitUntil("the feeder's plans cleared (24)", 5000,
                () -> serverGet("device?method=loadDeviceInfo&id=" + stored().getDeviceIdentifer()).contains("\"feedPlans\":[]"));
    }

    /**
     * Passes only when some collected player has exactly this data source and is in the STARTED
     * state; players that exist but are not playing do not count.
     */
    private static void assertPlaying(List<ShadowMediaPlayer> players, String source) {
        assertTrue(source + " not playing", players.stream().anyMatch(p -> DataSource.toDataSource(source).equals(p.getDataSource())
                && p.getState() == ShadowMediaPlayer.State.STARTED));
    }

    private byte[] serverFeedAudio() {
        // The uploaded own sound is fetched from the server under the feeder id plus ".amr".
        return serverBytes("audio?method=downloadFeedAudio&audioFileName=" + feeder + ".amr");
    }

    private static String serverGet(String call) {
        // Decodes the reply as UTF-8; a non-200 reply becomes an empty string.
        return new String(serverBytes(call), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** A GET of the stand-in server's plugin call, signed as the signed-in user. */
    private static byte[] serverBytes(String call) {
        try {
            // The signed-in user's auth query is appended directly after the call string, so this
            // only works after a sign-in.
            URL url = new URL(ServerConfig.getInstance().getBaseUrl() + call + O2obLoginManager.getInstance().buildAuthQuery());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Any status other than 200 returns an empty array instead of failing, which lets
            // callers keep polling.
            if (connection.getResponseCode() != 200) {
                return new byte[0];
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            // I/O errors fail the test instead of being treated as an empty reply.
            throw new AssertionError(e);
        }
    }

    private static void drag(SeekBar bar, float at) {
        // x is the padding-adjusted fraction of the track; for example, a width of 300 with 10
        // padding on each side and at = 0.5 gives 10 + 0.5 × 280 = 150.
        float x = bar.getPaddingLeft() + at * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is stamped 10 ms after the down event at the same spot, so the pair reads
        // as a tap at that position.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void confirmDialog() {
        // Idling first lets the dialog posted by the preceding click exist before getLatestDialog
        // is read.
        AppDriver.idle(300);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.confirm).performClick();
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private Device stored() {
        // Looks the record up again on every call, so the polling waits see values the app writes
        // later.
        return DeviceManager.getInstance().findDevice(O2obUserManager.getInstance().getUser().getUsername(), feeder);
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private RoomActivity openRoom() {
        return openRoom(null);
    }

    /** Signs a new user in with a new feeder (of that firmware version, if given) and opens its room. */
    private RoomActivity openRoom(Integer firmware) {
        String user = StandIns.unique("set") + "@example.com";
        // The shared feeder field is set before anything else, because the deviceRow polls below
        // read it.
        feeder = StandIns.unique("f") + "_hp";
        if (firmware == null) {
            StandIns.feeder(feeder, user);
        } else {
            // With a firmware version given, the feeder is registered through the server's feeder
            // call directly, which passes the admin user and that version.
            StandIns.get("/standin/feeder?id=" + StandIns.encode(feeder) + "&admin=" + StandIns.encode(user) + "&version=" + firmware);
        }
        MainActivity main = AppDriver.signIn(user, "secret1");
        ListView list = main.findViewById(R.id.main_device_list);
        AppDriver.waitUntil("the feeder in the list", 8000, () -> deviceRow(list, false) >= 0);
        // If the feeder is listed but not yet online, the statuses are refreshed once instead of
        // waiting for the next update.
        if (deviceRow(list, true) < 0) {
            AccountManager.getInstance().refreshDeviceStatuses();
        }
        AppDriver.waitUntil("the feeder online in the list", 8000, () -> deviceRow(list, true) >= 0);
        // The row view is built from the adapter rather than taken from the laid-out list, and its
        // jump button starts the room.
        list.getAdapter().getView(deviceRow(list, true), null, list).findViewById(R.id.img_jump2nextpage).performClick();
        Intent next = AppDriver.nextStarted(main, 5000);
        RoomActivity room = Robolectric.buildActivity(RoomActivity.class, next).setup().get();
        // Two seconds of idling let the room's startup work run before a drawer row is used.
        AppDriver.idle(2000);
        return room;
    }

    private int deviceRow(ListView list, boolean online) {
        // Returns the row of this test's feeder, counting only online rows when online is true;
        // the callers treat a negative value as not found.
        return AppDriver.deviceRow(list.getAdapter(), feeder, online);
    }

    private HappyPetMainActivity fromDrawer(RoomActivity room, int row) {
        // performClick returns true only if a click listener ran, so a row without one fails here
        // instead of timing out on the intent.
        assertTrue(room.findViewById(row).performClick());
        Intent next = AppDriver.nextStarted(room, 3000);
        HappyPetMainActivity screen = Robolectric.buildActivity(HappyPetMainActivity.class, next).setup().get();
        // Idling lets the settings screen's initial requests go out before the test reads or waits
        // on it.
        AppDriver.idle(500);
        return screen;
    }
}
