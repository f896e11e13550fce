/*
 * Tests the app's database managers directly, the way the screens call them. Each test first calls
 * StandIns.point, so the managers start with no cached instances. It then saves model objects
 * through a manager's getInstance and reads them back by user, device, account or URL. The device
 * helper builds a Device from the four fields the tests vary. Two tests also run a list adapter's
 * sort on the data read back. No test relies on data from another, because the database and the
 * manager instances are fresh each time.
 */
package com.galberex.hp.SQLiteManager;

import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.dao2.DownloadInfoManager;
import com.galberex.hp.SQLiteManager.dao2.FeedHistoryManager;
import com.galberex.hp.SQLiteManager.dao2.FeedPlanManager;
import com.galberex.hp.SQLiteManager.dao2.MessageManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.dao2.PetManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.DownloadInfo;
import com.galberex.hp.SQLiteManager.model.FeedHistory;
import com.galberex.hp.SQLiteManager.model.FeedPlan;
import com.galberex.hp.SQLiteManager.model.Message;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.SQLiteManager.model.Pet;
import com.galberex.hp.adapter.DeviceListAdapter;
import com.galberex.hp.adapter.FeedPlanListAdapter;

import android.app.Activity;

import com.galberex.hp.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The data layer as the app's screens call it, on the app's own database. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    @Before
    public void setUp() {
        // This must run before any manager is touched, because it clears the managers' cached
        // instances. Without it, a manager could still hold the previous test's database objects.
        StandIns.point();
    }

    /**
     * Sets only user, id, identifier and state. In deviceListPutsOnlineDevicesFirst, state 1 goes
     * with the id "on" and state 0 with the id "off".
     */
    private static Device device(String user, String id, long identifier, int state) {
        Device device = new Device();
        device.setDeviceUser(user);
        device.setDeviceId(id);
        device.setDeviceIdentifer(identifier);
        device.setDeviceState(state);
        return device;
    }

    @Test
    public void signedInUserIsSavedAndReadBack() {
        // getUser is called before anything is saved, and the test relies on it still returning an
        // object to fill in.
        O2obUser user = O2obUserManager.getInstance().getUser();
        user.setUsername("ann@example.com");
        user.setPassword("pw1");
        user.setUsertype("EMAIL");
        O2obUserManager.getInstance().saveUser(user);
        // updatePassword takes no user, so it changes the stored signed-in user. Reading back must
        // show pw2, while the username from saveUser stays.
        O2obUserManager.getInstance().updatePassword("pw2");
        O2obUser read = O2obUserManager.getInstance().getUser();
        assertEquals("ann@example.com", read.getUsername());
        assertEquals("pw2", read.getPassword());
        // After resetUser, the manager still returns a user, and its username is the empty string
        // rather than null.
        O2obUserManager.getInstance().resetUser();
        assertEquals("", O2obUserManager.getInstance().getUser().getUsername());
    }

    @Test
    public void devicesAreFoundByUserAsTheSameObjectsAndDeleted() {
        Device saved = device("ann", "dev1", 7L, 1);
        DeviceManager.getInstance().saveDevices(Arrays.asList(saved, device("bob", "dev2", 8L, 0)));
        List<Device> anns = DeviceManager.getInstance().findDevicesByUser("ann");
        assertEquals(1, anns.size());
        // This is assertSame, not assertEquals: the manager must return the very Device instance
        // given to saveDevices. So a change to that instance is seen by later finds without saving
        // again.
        assertSame(saved, anns.get(0));
        assertSame(saved, DeviceManager.getInstance().getDevice("ann", "dev1"));
        // Deleting ann's dev1 must leave bob's dev2, so the delete has to match both the user and
        // the device id.
        DeviceManager.getInstance().deleteDevice("ann", "dev1");
        assertNull(DeviceManager.getInstance().findDevice("ann", "dev1"));
        assertEquals(1, DeviceManager.getInstance().findDevicesByUser("bob").size());
    }

    @Test
    public void petOfADeviceIsCreatedUnderTheDevicesIdAndKept() {
        Device device = device("ann", "dev1", 42L, 1);
        DeviceManager.getInstance().saveDevices(Arrays.asList(device));
        // The test never sets a pet. Saving the device is expected to give it one whose id equals
        // the device identifier, 42 here.
        Pet pet = device.getPet();
        assertEquals(Long.valueOf(42), pet.getId());
        pet.setBirthday("2020-05-01");
        PetManager.getInstance().savePet(pet);
        // The birthday saved through PetManager is read back through a new getDevice lookup. So
        // the device's pet must reflect what PetManager stored.
        assertEquals("2020-05-01", DeviceManager.getInstance().getDevice("ann", "dev1").getPet().getBirthday());
    }

    @Test
    public void plansOfADeviceComeBackAndSortByTime() {
        // The expected count is taken from the returned list, so the test holds however many
        // default plans are produced.
        List<FeedPlan> defaults = FeedPlanManager.createDefaultPlans(device("ann", "dev1", 3L, 1), 2);
        FeedPlanManager.getInstance().saveAll(defaults);
        // The plans are saved late first, then early. So the sort below, not insertion order, must
        // put 06:30 first.
        FeedPlan late = new FeedPlan("dev2", "p9", "23:00", false, false, 1, 1, 4, true);
        FeedPlan early = new FeedPlan("dev2", "p8", "06:30", false, false, 1, 1, 4, true);
        FeedPlanManager.getInstance().saveAll(Arrays.asList(late, early));
        assertEquals(defaults.size(), FeedPlanManager.getInstance().findByDevice("dev1").size());
        // sortPlans orders by feed time, so "06:30" comes before "23:00".
        List<FeedPlan> plans = FeedPlanListAdapter.sortPlans(FeedPlanManager.getInstance().findByDevice("dev2"));
        assertEquals("06:30", plans.get(0).getFeedTime());
        assertEquals("23:00", plans.get(1).getFeedTime());
        // Deleting by plan id p8 leaves only p9, so dev2 drops from two plans to one.
        FeedPlanManager.getInstance().deleteById("p8");
        assertEquals(1, FeedPlanManager.getInstance().findByDevice("dev2").size());
    }

    @Test
    public void historyIsKeptPerDevice() {
        // dev1 gets two rows on different dates and dev2 gets one, giving the counts 2 and 1
        // checked below.
        for (String[] row : new String[][] {{"dev1", "2024-01-02"}, {"dev1", "2024-01-01"}, {"dev2", "2024-01-01"}}) {
            FeedHistory history = new FeedHistory();
            history.setDeviceId(row[0]);
            history.setDate(row[1]);
            history.setValue(50);
            history.setCount(2);
            FeedHistoryManager.getInstance().saveHistory(history);
        }
        assertEquals(2, FeedHistoryManager.getInstance().findByDevice("dev1").size());
        // deleteByDevice must empty dev1 only; dev2's single row has to survive.
        FeedHistoryManager.getInstance().deleteByDevice("dev1");
        assertTrue(FeedHistoryManager.getInstance().findByDevice("dev1").isEmpty());
        assertEquals(1, FeedHistoryManager.getInstance().findByDevice("dev2").size());
    }

    @Test
    public void messagesOfAnAccountComeNewestFirst() {
        Message older = new Message();
        older.setMsg_account("ann");
        older.setMsg_full_date("2024-01-01 10:00");
        Message newer = new Message();
        newer.setMsg_account("ann");
        newer.setMsg_full_date("2024-02-01 09:00");
        Message other = new Message();
        other.setMsg_account("bob");
        other.setMsg_full_date("2024-03-01 09:00");
        // All three messages are saved in one call, with ann's given oldest first. So the
        // newest-first order must come from findByAccount.
        MessageManager.getInstance().insertOrReplaceAll(Arrays.asList(older, newer, other));
        List<Message> anns = MessageManager.getInstance().findByAccount("ann");
        assertEquals(2, anns.size());
        // Only the first element is checked. "2024-02-01 09:00" is the later of ann's two dates,
        // and bob's even later message is excluded by account.
        assertEquals("2024-02-01 09:00", anns.get(0).getMsg_full_date());
    }

    @Test
    public void downloadInfoIsFoundByUrlAndCountsCompletedBytes() {
        String url = "http://localhost/app.apk";
        // Nothing has been inserted into this fresh database yet, so hasDownload must be false.
        assertFalse(DownloadInfoManager.getInstance().hasDownload(url));
        // Two records for the same URL. The sum of 40 checked below requires t0 to count 0 and t1
        // to count 40 after the update.
        DownloadInfoManager.getInstance().insertAll(Arrays.asList(
                new DownloadInfo("t0", 0, 99, 0, url), new DownloadInfo("t1", 100, 199, 0, url)));
        // The update targets record t1 of this URL, so the completed sizes add up to 0 + 40 = 40.
        DownloadInfoManager.getInstance().updateCompleteSize("t1", 40, url);
        List<DownloadInfo> infos = DownloadInfoManager.getInstance().findByUrl(url);
        int complete = 0;
        for (DownloadInfo info : infos) {
            complete += info.getCompeleteSize();
        }
        assertEquals(40, complete);
        // deleteByUrl removes every record for the URL, so hasDownload turns false again.
        DownloadInfoManager.getInstance().deleteByUrl(url);
        assertFalse(DownloadInfoManager.getInstance().hasDownload(url));
    }

    @Test
    public void deviceListPutsOnlineDevicesFirst() {
        // The offline device comes first in the input. So a pass requires sortDevices to move the
        // state-1 device ahead of it.
        List<Device> devices = new ArrayList<>(Arrays.asList(device("ann", "off", 1L, 0), device("ann", "on", 2L, 1)));
        // The adapter needs a Context, and a plain Activity built by Robolectric is enough here.
        DeviceListAdapter adapter = new DeviceListAdapter(devices, Robolectric.buildActivity(Activity.class).get());
        adapter.sortDevices();
        assertEquals("on", ((Device) adapter.getItem(0)).getDeviceId());
    }
}
