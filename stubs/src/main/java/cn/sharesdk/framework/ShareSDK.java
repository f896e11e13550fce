package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

/**
 * Stand-in for ShareSDK (Mob): not the real SDK. Sign-in and sharing never reach a network. A
 * host (a test) sets what each platform answers: setOutcome gives onComplete with that account,
 * setError gives onError, and with neither (or setOutcome with a null user id) the platform
 * answers onCancel. Platforms are kept by name, so their accounts persist between calls.
 */
public class ShareSDK {
    private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();
    private static final HashMap<String, Outcome> outcomes = new HashMap<String, Outcome>();

    static class Outcome {
        String userId;
        String token;
        String userName;
        String userIcon;
        Throwable error;
    }

    public static Platform getPlatform(Context context, String name) {
        return getPlatform(name);
    }

    public static synchronized Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            platforms.put(name, platform);
        }
        return platform;
    }

    /**
     * Empty in this stub, while ShareSDK uses this flag to clear its web view cookies before each
     * authorization.
     */
    public static void removeCookieOnAuthorize(boolean remove) {
    }

    public static synchronized void setOutcome(String platformName, String userId, String token,
            String userName, String userIcon) {
        Outcome outcome = new Outcome();
        outcome.userId = userId;
        outcome.token = token;
        outcome.userName = userName;
        outcome.userIcon = userIcon;
        outcomes.put(platformName, outcome);
    }

    public static synchronized void setError(String platformName, Throwable error) {
        Outcome outcome = new Outcome();
        outcome.error = error;
        outcomes.put(platformName, outcome);
    }

    static synchronized Outcome outcomeOf(String platformName) {
        return outcomes.get(platformName);
    }
}
