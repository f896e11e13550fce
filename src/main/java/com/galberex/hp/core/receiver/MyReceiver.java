/*
 * Starts DaemonService whenever the com.o2ob.action.TIMING_HEARTBEAT broadcast arrives; every
 * other action, boot completion included, is ignored.
 */
package com.galberex.hp.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galberex.hp.core.service.DaemonService;

public class MyReceiver extends BroadcastReceiver {

    private final String bootAction = "android.intent.action.BOOT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A service that is already running gets another start command rather than a second
        // instance.
        if ("com.o2ob.action.TIMING_HEARTBEAT".equals(intent.getAction())) {
            context.startService(new Intent(context, DaemonService.class));
        }
    }
}
