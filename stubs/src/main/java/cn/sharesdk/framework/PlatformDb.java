package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Stand-in for ShareSDK's PlatformDb: not the real SDK. Keeps the account of one platform in
 * memory after a successful showUser, until removeAccount clears it. The stand-in has one token,
 * which also answers for "refresh_token".
 */
public class PlatformDb {
    private final String platformName;
    private final HashMap<String, String> values = new HashMap<String, String>();

    PlatformDb(String platformName) {
        this.platformName = platformName;
    }

    synchronized void putAccount(String userId, String token, String userName, String userIcon) {
        values.put("userID", userId);
        values.put("token", token);
        values.put("refresh_token", token);
        values.put("nickname", userName);
        values.put("icon", userIcon);
    }

    synchronized void removeAccount() {
        values.clear();
    }

    public synchronized String get(String key) {
        return values.get(key);
    }

    public String getUserId() {
        return get("userID");
    }

    public String getToken() {
        return get("token");
    }

    public String getUserName() {
        return get("nickname");
    }

    public String getUserIcon() {
        return get("icon");
    }

    public String getPlatformNname() {
        return platformName;
    }
}
