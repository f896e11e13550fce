package com.galberex.hp.activity;

import android.widget.ListView;

import com.galberex.hp.AppDriver;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() {
        StandIns.point();
    }

    @Test
    public void passwordLoginListsTheServersDevicesForTheUser() {
        String user = StandIns.unique("login") + "@example.com";
        String feeder = StandIns.unique("f") + "_hp";
        StandIns.feeder(feeder, user);
        MainActivity main = AppDriver.signIn(user, "secret1");
        ListView list = main.findViewById(R.id.main_device_list);
        AppDriver.waitUntil("the feeder in the list", 5000, () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof Device && feeder.equals(((Device) item).getDeviceId())) {
                    return true;
                }
            }
            return false;
        });
    }
}
