/*
 * Click callback that sends command byte 0x25 with an empty payload to its stored device ID; the
 * version screen's retry dialog attaches it to its cancel button.
 */
package com.galberex.hp.fragment;

import android.app.Dialog;
import android.view.View;

import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.view.dialog.BaseDialog;

class RetryCancelListener extends BaseDialog.ClickCallback {
    final VersionInfoFragment fragment;
    final String deviceId;
    RetryCancelListener(VersionInfoFragment fragment, BaseDialog dialog, String deviceId) {
        // The qualified super call supplies the BaseDialog instance that an inner ClickCallback
        // subclass needs as its enclosing object.
        dialog.super();
        this.fragment = fragment;
        this.deviceId = deviceId;
    }
    @Override
    public void onClicked(Dialog dialog, View view) {
        OpenFireManager.sendMessage(deviceId, DeviceCommandDispatcher.buildCommand((byte)0x25, ""));
    }
}
