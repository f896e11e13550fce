package com.umeng.message;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Umeng push's UmengRegistrar: not the real SDK. The registration id is made up on
 * this device the first time push is enabled; before that it is "".
 */
public class UmengRegistrar {
    private static String registrationId = "";

    static synchronized void register() {
        if ("".equals(registrationId)) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public static synchronized String getRegistrationId(Context context) {
        return registrationId;
    }
}
