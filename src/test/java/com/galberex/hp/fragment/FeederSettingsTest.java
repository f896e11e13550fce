package com.galberex.hp.fragment;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.galberex.hp.AppDriver;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.StandIns;
import com.galberex.hp.activity.HappyPetMainActivity;
import com.galberex.hp.activity.MainActivity;
import com.galberex.hp.activity.RoomActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeederSettingsTest {
    private String feeder;

    @Before
    public void setUp() {
        StandIns.point();
        com.galberex.hp.util.Logger.DEBUG = true;
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @Test
    public void deviceDetailShowsWhatTheServerReports() {
        RoomActivity room = openRoom();
        HappyPetMainActivity detail = fromDrawer(room, R.id.mtxt_device_info);
        assertEquals("HP-F1", ((TextView) detail.findViewById(R.id.mTxt_equipment_type)).getText().toString());
    }

    private RoomActivity openRoom() {
        String user = StandIns.unique("set") + "@example.com";
        feeder = StandIns.unique("f") + "_hp";
        StandIns.feeder(feeder, user);
        MainActivity main = AppDriver.signIn(user, "secret1");
        ListView list = main.findViewById(R.id.main_device_list);
        int[] at = { -1 };
        AppDriver.waitUntil("the feeder online in the list", 8000, () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof Device && feeder.equals(((Device) item).getDeviceId())
                        && ((Device) item).getDeviceState() == 1) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
        Intent next = AppDriver.nextStarted(main, 5000);
        RoomActivity room = Robolectric.buildActivity(RoomActivity.class, next).setup().get();
        AppDriver.idle(2000);
        return room;
    }

    private HappyPetMainActivity fromDrawer(RoomActivity room, int row) {
        assertTrue(room.findViewById(row).performClick());
        Intent next = AppDriver.nextStarted(room, 3000);
        HappyPetMainActivity screen = Robolectric.buildActivity(HappyPetMainActivity.class, next).setup().get();
        AppDriver.idle(500);
        return screen;
    }
}
