/*
 * Stores small app settings in Android SharedPreferences, split between one shared private file
 * named hoison_settings and one private file per user, named with the user name plus
 * _hoison_settings. Each getter reads a fixed key with a default, and each setter writes it with
 * commit(), which saves synchronously on the calling thread before returning. Per-user values such
 * as the sharing password and push status go to the user file. The pass-check flag instead keeps
 * the user in the key of the shared file.
 */
package com.galberex.hp.core.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.galberex.hp.O2obApplication;

public class AppPreferences {

    private static String cacheTag = "O2obCacheManager";

    public static SharedPreferences getPrefs() {
        SharedPreferences preferences = O2obApplication.getInstance().getSharedPreferences("hoison_settings", Context.MODE_PRIVATE);

        return preferences;
    }

    /**
     * For userName "u1" the file is "u1_hoison_settings", so every distinct user name gets its own
     * file.
     */
    public static SharedPreferences getUserPrefs(String userName) {
        SharedPreferences preferences = O2obApplication.getInstance().getSharedPreferences(userName + "_hoison_settings", Context.MODE_PRIVATE);

        return preferences;
    }

    public static String getTempUsername() {
        SharedPreferences preferences = getPrefs();
        String tempusername = preferences.getString("tempUsername", "");
        return tempusername;
    }

    public static void setTempUsername(String tempUserName) {
        SharedPreferences preferences = getPrefs();
        preferences.edit().putString("tempUsername", tempUserName).commit();
    }

    public static String getSharingPassword(String userId, String account) {
        SharedPreferences preferences = getUserPrefs(userId);
        // The key is built from the account, so getSharingPassword("u1", "acc") reads
        // "acc_sharingPsd" from the file of "u1" and yields an empty string if nothing was saved.
        String sharingpsd = preferences.getString(account + "_sharingPsd", "");
        return sharingpsd;
    }

    public static void setSharingPassword(String userId, String account, String psd) {
        SharedPreferences preferences = getUserPrefs(userId);
        preferences.edit().putString(account + "_sharingPsd", psd).commit();

    }

    public static int getMessagePushStatus(String userId) {
        SharedPreferences preferences = getUserPrefs(userId);
        // Returns 1 when nothing has been stored for this user.
        int status = preferences.getInt("accepMessagePushStatus", 1);
        return status;
    }

    public static void setMessagePushStatus(String userId, int status) {
        SharedPreferences preferences = getUserPrefs(userId);
        preferences.edit().putInt("accepMessagePushStatus", status).commit();
    }

    public static void setPassCheckNoPrompt(String user, boolean prompt) {
        getPrefs().edit().putBoolean(user + "_pass_check_noPrompt", prompt).commit();
    }

    public static Boolean getPassCheckNoPrompt(String user) {
        // Defaults to false for a user never written.
        return getPrefs().getBoolean(user + "_pass_check_noPrompt", false);
    }

    public static void setCameraPermissionAllowed(boolean allowed) {
        getPrefs().edit().putBoolean("allowAccessCameraPermisson", allowed).commit();
    }

    public static void setAudioPermissionAllowed(boolean allowed) {
        getPrefs().edit().putBoolean("allowAccessAudioPermisson", allowed).commit();
    }

    public static boolean isAudioPermissionAllowed() {
        return getPrefs().getBoolean("allowAccessAudioPermisson", false);
    }
}
