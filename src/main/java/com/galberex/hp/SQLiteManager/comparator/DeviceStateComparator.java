/*
 * Orders Device entities by the Integer deviceState, ascending, so a state of 0 sorts before 1.
 */
package com.galberex.hp.SQLiteManager.comparator;

import com.galberex.hp.SQLiteManager.model.Device;

import java.util.Comparator;

/**
 * Orders devices by online state (deviceState, 1 online): offline first, or online first when
 * reverse is set.
 */
public class DeviceStateComparator implements Comparator<Device> {

    /**
     * Static, so setting it changes the order for every instance at once.
     */
    public static boolean reverse = false;

    @Override
    public int compare(Device lhs, Device rhs) {
        int result = lhs.getDeviceState().compareTo(rhs.getDeviceState());
        return reverse ? -result : result;
    }
}
