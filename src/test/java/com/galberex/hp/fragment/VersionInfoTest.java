/*
 * Robolectric tests of the version info screen. One test updates two feeders' firmware after a
 * failed download, retrying for one and cancelling for the other. The other test downloads an app
 * update in ranged parts, pauses it through a broadcast, resumes it and hands the file to the
 * package installer. Each test signs in, waits until its feeders are listed and online, and opens
 * the screen from the main menu. Robolectric does not run started services on its own, so
 * runStartedServices drains the started-service intents through one ServiceController per class,
 * kept in services and destroyed in tearDown. Helpers locate a feeder's row by device id and read
 * its description, polling with AppDriver.waitUntil.
 */
package com.galberex.hp.fragment;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.galberex.hp.AppDriver;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DownloadInfoManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.DownloadInfo;
import com.galberex.hp.StandIns;
import com.galberex.hp.activity.HappyPetMainActivity;
import com.galberex.hp.activity.MainActivity;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.core.device.FileUploadUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VersionInfoTest {
    /**
     * Holds one controller per service class. Later starts of the same class reach the existing
     * instance through startCommand, as with a running service on a device.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increases with every start across all services, so each startCommand gets its own id,
     * starting at 1.
     */
    private int startId;

    @Before
    public void setUp() {
        StandIns.point();
        // Reports external storage as mounted, so code that checks
        // Environment.getExternalStorageState finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppDriver.foreground(HappyPetMainActivity.class);
    }

    @After
    public void tearDown() {
        // Destroys every service created during the test, so no service outlives it.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    @Test
    public void feedersFirmwareIsUpdatedWithRetryOrCancelledAfterAFailedDownload() {
        String user = StandIns.unique("ver") + "@example.com";
        String retried = StandIns.unique("f") + "_hp";
        String cancelled = StandIns.unique("g") + "_hp";
        StandIns.feeder(retried, user);
        StandIns.feeder(cancelled, user);
        MainActivity main = signInOnline(user, retried, cancelled);
        HappyPetMainActivity version = openVersionInfo(main);
        ListView list = version.findViewById(R.id.version_list_view);

        // The check passes only when both feeders' rows offer a firmware update.
        AppDriver.waitUntil("the feeders' versions (34 -> 72)", 8000, () -> getString(R.string.version_firmware_update).equals(description(list, retried))
                && getString(R.string.version_firmware_update).equals(description(list, cancelled)));
        update(version, list, retried);
        AppDriver.waitUntil("the update under way (35 -> 73)", 5000,
                () -> getString(R.string.version_updating_version).equals(description(list, retried)));
        // The firmware download fails, and the app asks whether to retry. Confirming must lead to
        // the newest firmware, shown as the already-latest text followed by "1.0.15".
        Dialog retry = waitForDialog(getString(R.string.firmware_download_failure_need_retry), 8000);
        retry.findViewById(R.id.confirm).performClick();
        AppDriver.waitUntil("the new firmware (36 -> 73 -> 75)", 10000,
                () -> (getString(R.string.version_latest_version_already) + "1.0.15").equals(description(list, retried)));

        update(version, list, cancelled);
        Dialog cancel = waitForDialog(getString(R.string.firmware_download_failure_need_retry), 8000);
        // Cancelling the retry must bring a failure dialog naming the feeder, and leave the row
        // still offering the update with its need-update flag set.
        cancel.findViewById(R.id.cancle).performClick();
        waitForDialog(row(list, cancelled).getDeviceName() + getString(R.string.firmware_update_failure), 5000);
        assertEquals(getString(R.string.version_firmware_update), description(list, cancelled));
        assertTrue(row(list, cancelled).getIsNeedUpdateFirmware());
    }

    @Test
    public void appUpdateDownloadsInFourRangesPausesResumesAndInstalls() throws Exception {
        String user = StandIns.unique("app") + "@example.com";
        String feeder = StandIns.unique("f") + "_hp";
        StandIns.feeder(feeder, user);
        // Sets, for this user, an app version with code 2, name "2.0" and a size of 1048576 bytes.
        // The user name is URL-encoded because it goes into a query string.
        StandIns.get("/standin/appversion?user=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&code=2&name=2.0&size=1048576");
        MainActivity main = signInOnline(user, feeder);
        // Runs the services started at sign-in, before waiting for the version code they bring in.
        runStartedServices();
        AppDriver.waitUntil("the server's app version (versioninfo)", 5000,
                () -> O2obUserManager.getInstance().getUser().getRemoteAppVersionCode() == 2);
        HappyPetMainActivity version = openVersionInfo(main);
        ListView list = version.findViewById(R.id.version_list_view);
        // The app's own row is found under the user's name, since position matches device ids
        // against it ignoring case.
        assertEquals(getString(R.string.version_enable_update_to) + "2.0", description(list, user));
        String url = O2obUserManager.getInstance().getUser().getAppDownloadAddress();

        // Selects position 1 directly with no view, using the position as the id. After that, the
        // title edit button must be visible.
        list.performItemClick(null, 1, 1);
        assertTrue(version.findViewById(R.id.common_title_img_edit_text).isShown());
        version.findViewById(R.id.common_title_img_edit_text).performClick();
        // The click starts the download service, which only runs when drained here.
        runStartedServices();
        AppDriver.waitUntil("the download under way", 5000, () -> downloaded(url) > 0);
        // The download is kept as four records for one URL, one per range. downloaded adds them
        // together.
        assertEquals(4, DownloadInfoManager.getInstance().findByUrl(url).size());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(Shadows.shadowOf(notifications).getNotification(R.layout.notification_item));
        // The tap on the progress notification.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.galberex.hp.action.update_control"));
        // After 1200 ms for the pause to settle, the byte count must stay the same over a further
        // 500 ms and stay below the full 1048576. Otherwise the pause proved nothing.
        AppDriver.idle(1200);
        long paused = downloaded(url);
        AppDriver.idle(500);
        assertEquals(paused, downloaded(url));
        assertTrue(paused < 1048576);
        assertTrue(version.findViewById(R.id.common_title_img_edit_text).isShown());

        version.findViewById(R.id.common_title_img_edit_text).performClick();
        // The one-element array lets the lambda store the started intent, because a lambda can
        // only capture effectively final variables.
        Intent[] install = new Intent[1];
        AppDriver.waitUntil("the installer", 10000,
                () -> (install[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The installer must be given the file at getApkFilePath("2.0"), holding exactly the bytes
        // served for version 2.0. All range records must be deleted once the download finishes.
        assertEquals(FileUploadUtil.getApkFilePath("2.0"), install[0].getData().getPath());
        assertArrayEquals(StandIns.getBytes("/standin/apk/2.0.apk"), Files.readAllBytes(new java.io.File(install[0].getData().getPath()).toPath()));
        assertTrue(DownloadInfoManager.getInstance().findByUrl(url).isEmpty());
    }

    private void update(HappyPetMainActivity version, ListView list, String deviceId) {
        // Selects the feeder's row, using its position as the id, then presses the title edit
        // button and confirms the firmware prompt within 2 s.
        int at = position(list, deviceId);
        list.performItemClick(null, at, at);
        version.findViewById(R.id.common_title_img_edit_text).performClick();
        waitForDialog(getString(R.string.message_dialog_update_firmware_prompt), 2000).findViewById(R.id.confirm).performClick();
    }

    private static Dialog waitForDialog(String message, long millis) {
        // A one-element holder, so the lambda can hand the matching dialog back.
        Dialog[] found = new Dialog[1];
        // Any dialog on show, not only the latest: a feeder's firmware prompt may open on top at any time.
        AppDriver.waitUntil("a dialog saying " + message, millis, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Only dialogs that are showing and have a message view count. The text must match
                // exactly, and if several match, the last one in the shown list wins.
                if (dialog.isShowing() && dialog.findViewById(R.id.dialog_message) != null
                        && message.equals(((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString())) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static long downloaded(String url) {
        long sum = 0;
        for (DownloadInfo info : DownloadInfoManager.getInstance().findByUrl(url)) {
            // Returns 0 when the URL has no records, as before the download starts or after they
            // are removed.
            sum += info.getCompeleteSize();
        }
        return sum;
    }

    private static Device row(ListView list, String deviceId) {
        return (Device) list.getAdapter().getItem(position(list, deviceId));
    }

    private static int position(ListView list, String deviceId) {
        // Matches ids ignoring case. It throws instead of returning -1, so row and description
        // never read past the adapter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (deviceId.equalsIgnoreCase(((Device) list.getAdapter().getItem(i)).getDeviceId())) {
                return i;
            }
        }
        throw new AssertionError(deviceId + " not listed");
    }

    private static String description(ListView list, String deviceId) {
        // Passing null as the recycled view builds a fresh row, so the text is what the adapter
        // binds now, whatever is on screen.
        TextView text = list.getAdapter().getView(position(list, deviceId), null, list)
                .findViewById(R.id.txt_version_list_item_version_description);
        return text.getText().toString();
    }

    private HappyPetMainActivity openVersionInfo(MainActivity main) {
        main.findViewById(R.id.menu_version_info).performClick();
        // Waits up to 3 s for the intent the menu click starts, then builds the version activity
        // from it.
        Intent next = AppDriver.nextStarted(main, 3000);
        HappyPetMainActivity version = Robolectric.buildActivity(HappyPetMainActivity.class, next).setup().get();
        runStartedServices();
        AppDriver.idle(300);
        return version;
    }

    /** Runs the services the app started, as the system would: one instance per service class. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // The queue is polled until empty, so services started by other services inside this loop
        // also run.
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(type);
                if (controller == null) {
                    // The service is created once for its class, and every start then delivers its
                    // intent with flags 0 and the next start id.
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private MainActivity signInOnline(String user, String... feeders) {
        MainActivity main = AppDriver.signIn(user, "secret1");
        ListView list = main.findViewById(R.id.main_device_list);
        // Waits until every feeder is listed, then asks for fresh device statuses and waits until
        // all of them report state 1.
        AppDriver.waitUntil("the feeders in the list", 8000, () -> listed(list, false) == feeders.length);
        AccountManager.getInstance().refreshDeviceStatuses();
        AppDriver.waitUntil("the feeders online", 5000, () -> listed(list, true) == feeders.length);
        return main;
    }

    private static int listed(ListView list, boolean online) {
        int count = 0;
        // Gives 0 while the list has no adapter yet. Rows that are not Device objects, or whose
        // device id is empty, are never counted.
        if (list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof Device && !"".equals(((Device) item).getDeviceId()) && (!online || ((Device) item).getDeviceState() == 1)) {
                    count++;
                }
            }
        }
        return count;
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

}
