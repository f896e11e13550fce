/*
 * Tests the device management screen against the local server. Each test registers feeders for a
 * unique user, signs in and opens EquipmentManagementActivity from the main menu. It then deletes
 * or opens devices by tapping list rows. Results are judged by ids(), the device ids left in the
 * local database, by OpenFireManager's roster entries and by the adapter count. Adapter position 0
 * is the pull header, so devices sit at positions 1 and up, and counts subtract one.
 */
package com.galberex.hp.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.galberex.hp.AppDriver;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.StandIns;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.util.DialogHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    private String user;

    @Before
    public void setUp() {
        StandIns.point();
        // A fresh account for each test, so no devices from earlier runs appear.
        user = StandIns.unique("dev") + "@example.com";
    }

    @Test
    public void selectedDevicesAreDeletedFromServerRosterAndDatabase() {
        String first = StandIns.unique("f") + "_hp";
        String second = StandIns.unique("f") + "_hp";
        StandIns.feeder(first, user);
        StandIns.feeder(second, user);
        EquipmentManagementActivity devices = openDevices();
        ListView list = devices.findViewById(R.id.mList_equipmentmanagement_main);
        // Two feeders plus the header row.
        assertEquals(2, list.getAdapter().getCount() - 1);

        // The first press of the edit button starts selection, rows 1 and 2 are tapped, and the
        // second press deletes the selection.
        devices.findViewById(R.id.img_edit_device).performClick();
        tap(list, 1);
        tap(list, 2);
        devices.findViewById(R.id.img_edit_device).performClick();
        // Waits for the local records to go and for the dialog to close, so the checks run after
        // the batch has ended.
        AppDriver.waitUntil("both devices deleted", 10000, () -> ids().isEmpty() && !DialogHelper.isDialogShowing());
        assertNull(OpenFireManager.getRoster().getEntry(first + "@yixin"));
        assertNull(OpenFireManager.getRoster().getEntry(second + "@yixin"));
        assertEquals(0, list.getAdapter().getCount() - 1);
    }

    @Test
    public void failedDeleteRequestEndsTheBatchSoTheNextDeletesTheRightDevice() throws IOException {
        String first = StandIns.unique("f") + "_hp";
        String second = StandIns.unique("f") + "_hp";
        StandIns.feeder(first, user);
        StandIns.feeder(second, user);
        EquipmentManagementActivity devices = openDevices();
        ListView list = devices.findViewById(R.id.mList_equipmentmanagement_main);
        // Row order is not fixed, so the test finds which row holds the first feeder, 1 or 2. The
        // expression 3 - index then gives the other row.
        int index = first.equals(((Device) list.getAdapter().getItem(1)).getDeviceId()) ? 1 : 2;

        // the server cannot be reached while the first device is deleted
        try (ServerSocket closed = new ServerSocket(0)) {
            ServerConfig.getInstance().serverPort = closed.getLocalPort();
        }
        devices.findViewById(R.id.img_edit_device).performClick();
        tap(list, index);
        devices.findViewById(R.id.img_edit_device).performClick();
        AppDriver.waitUntil("the failed delete over", 10000, () -> !DialogHelper.isDialogShowing());
        // The failed request must leave both devices in place.
        assertEquals(2, ids().size());

        // The right port is restored before the second batch, which must delete only the second
        // feeder.
        ServerConfig.getInstance().serverPort = StandIns.HTTP_PORT;
        devices.findViewById(R.id.img_edit_device).performClick();
        tap(list, 3 - index);
        devices.findViewById(R.id.img_edit_device).performClick();
        AppDriver.waitUntil("the second device deleted", 10000, () -> !ids().contains(second));
        assertTrue(ids().contains(first));
    }

    @Test
    public void swipingARowDeletesThatDevice() {
        String feeder = StandIns.unique("f") + "_hp";
        StandIns.feeder(feeder, user);
        EquipmentManagementActivity devices = openDevices();
        ListView list = devices.findViewById(R.id.mList_equipmentmanagement_main);
        // The row's right-hand view is the swipe action, and it asks for confirmation before
        // deleting.
        list.getAdapter().getView(1, null, list).findViewById(R.id.equi_list_item_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        AppDriver.waitUntil("the device deleted", 10000, () -> ids().isEmpty());
        assertNull(OpenFireManager.getRoster().getEntry(feeder + "@yixin"));
        assertEquals(0, list.getAdapter().getCount() - 1);
    }

    @Test
    public void twoRowsSwipedAwayBeforeEitherReplyDeleteThoseTwo() throws InterruptedException {
        for (int n = 0; n < 3; n++) {
            StandIns.feeder(StandIns.unique("f") + "_hp", user);
        }
        EquipmentManagementActivity devices = openDevices();
        ListView list = devices.findViewById(R.id.mList_equipmentmanagement_main);
        // The device at position 3 is never swiped, so it must be the one left.
        String kept = ((Device) list.getAdapter().getItem(3)).getDeviceId();
        // Both row views are built before either delete, so the second swipe acts on a view made
        // while the first device was still listed.
        View first = list.getAdapter().getView(1, null, list);
        View second = list.getAdapter().getView(2, null, list);
        first.findViewById(R.id.equi_list_item_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // The second delete is started one second after the first was confirmed.
        Thread.sleep(1000);
        second.findViewById(R.id.equi_list_item_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        AppDriver.waitUntil("two devices deleted", 10000, () -> ids().size() == 1);
        // An extra idle after the count reaches one lets any late reply run, so an unwanted third
        // deletion would show up below.
        AppDriver.idle(500);
        assertEquals(Collections.singletonList(kept), ids());
        assertTrue(OpenFireManager.getRoster().getEntry(kept + "@yixin") != null);
    }

    @Test
    public void tappingADeviceOpensItsPetInfo() {
        String feeder = StandIns.unique("f") + "_hp";
        StandIns.feeder(feeder, user);
        EquipmentManagementActivity devices = openDevices();
        ListView list = devices.findViewById(R.id.mList_equipmentmanagement_main);
        tap(list, 1);
        // Waits up to five seconds for the started intent, which must carry the server's reply as
        // petInfo, with statusCode 0.
        Intent pet = AppDriver.nextStarted(devices, 5000);
        assertEquals(PetInfoActivity.class.getName(), pet.getComponent().getClassName());
        assertEquals(feeder, ((Device) pet.getSerializableExtra("device")).getDeviceId());
        assertTrue(pet.getStringExtra("petInfo").contains("\"statusCode\":0"));
        // The list screen must stay open beneath the pet screen.
        assertFalse(devices.isFinishing());
    }

    private EquipmentManagementActivity openDevices() {
        MainActivity main = AppDriver.signIn(user, "secret1");
        main.findViewById(R.id.menu_equipment).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(EquipmentManagementActivity.class, intent).setup().get();
    }

    /** Taps a row; the list's first row is its pull header. */
    private static void tap(ListView list, int position) {
        // Passes the position both as the row position and as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Reads ids from the local database rather than the list, so deletions are checked where they
     * are stored.
     */
    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (Device device : DeviceManager.getInstance().findDevicesByUser(user)) {
            ids.add(device.getDeviceId());
        }
        return ids;
    }
}
