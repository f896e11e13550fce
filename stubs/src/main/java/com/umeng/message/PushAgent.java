package com.umeng.message;

import android.content.Context;

import java.util.HashMap;

/**
 * Stand-in for Umeng push's PushAgent: not the real SDK, and it reaches no push server. It keeps
 * whether push is enabled, the intent service that receives pushes and the aliases added. A push
 * is delivered by starting that service with the message JSON in its "body" extra.
 */
public class PushAgent {
    private static PushAgent instance;

    private boolean enabled;
    private Class<?> pushIntentServiceClass;
    private final HashMap<String, String> aliases = new HashMap<String, String>();

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    /**
     * This does nothing here; the real SDK reports the app launch for push statistics.
     */
    public void onAppStart() {
    }

    /**
     * This only sets a local id; it does not register with Umeng's servers as the real SDK does.
     */
    public synchronized void enable() {
        enabled = true;
        UmengRegistrar.register();
    }

    public synchronized void disable() {
        enabled = false;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setPushIntentServiceClass(Class<?> serviceClass) {
        pushIntentServiceClass = serviceClass;
    }

    public synchronized boolean addAlias(String alias, String type) {
        aliases.put(type + ":" + alias, alias);
        return true;
    }

    public synchronized boolean removeAlias(String alias, String type) {
        return aliases.remove(type + ":" + alias) != null;
    }
}
