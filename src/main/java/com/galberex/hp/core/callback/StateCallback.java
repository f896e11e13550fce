/*
 * Listener for connection stages and test completions, plus a generic string event hook.
 */
package com.galberex.hp.core.callback;

public interface StateCallback {
    void onWifiReady();
    void onEvent(String event);
    void onSocketReady();
    void onWifiSettingStart();
    void onNetworkEnd();
    void onSpeakerTestOver();
    void onMotorTestOver();
    void onKeyTestOver();
}
