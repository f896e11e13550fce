package com.tencent.tauth;

import android.content.Intent;

/**
 * Stand-in for the Tencent open SDK's Tencent class: not the real SDK. Only the activity-result
 * hand-over the app calls; no Tencent activity ever runs here, so no result is handled.
 */
public class Tencent {
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
