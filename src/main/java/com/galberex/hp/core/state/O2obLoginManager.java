/*
 * Holds the session key and secret in a lazily created singleton and turns them into signed query
 * parameters for requests. buildAuthQuery makes a timestamp and a nonce, passes both to sign, and
 * places the same values in the query. sign treats an empty key or secret as an expired session:
 * it logs, calls OpenFireManager.logout and returns an empty signature. logout(Activity) clears
 * the credentials and flags, then the stored user's device aliases, the user record and
 * third-party accounts.
 */
package com.galberex.hp.core.state;

import android.app.Activity;

import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.StringUtils;
import com.galberex.hp.util.crypto.HmacSigner;

public class O2obLoginManager {
    public static O2obLoginManager getInstance() {
        if(instance == null )
            instance = new O2obLoginManager();
        return instance;
    }

    private static O2obLoginManager instance;

    private String loginInfoKey = "O2obLoginInfo";

    private String key = "";
    private String secret = "";

    public boolean loggedIn = false;
    public boolean loginInProgress = false;

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String generateTimestamp() {
        return System.currentTimeMillis() + "";
    }

    public String generateNonce() {
        // Millisecond time followed by five characters from StringUtils.randomString.
        return System.currentTimeMillis() + StringUtils.randomString(5);
    }

    public String sign(String nonce,String timestamp){
        try {
            String key = getKey();
            String secret = getSecret();
            if("".equals(key) || "".equals(secret))
                throw new Exception("key、secret已失效，重新登录");
                return HmacSigner.sign(key, nonce, timestamp, secret);
        }catch(Exception ex){
            // Any exception from HmacSigner.sign takes this same path, so callers get "" rather
            // than an exception.
            Logger.logThrowable(loginInfoKey,ex);
            OpenFireManager.logout();
            return "";
        }
    }

    public String buildAuthQuery(){
        String timestamp = generateTimestamp();
        String nonce = generateNonce();
        // Starts with '&', so it is appended after an existing query, e.g. "?id=1" +
        // "&auth_key=K&auth_timestamp=T&auth_nonce=N&auth_signature=S".
        return "&auth_key=" + getKey() + "&auth_timestamp=" + timestamp +"&auth_nonce=" + nonce + "&auth_signature=" + sign(nonce,timestamp);
    }

    public static String getCurrentUsername(){
        O2obUser user = O2obUserManager.getInstance().getUser();
        return user.getUsername();
    }

    public void logout(Activity activity) {
        this.key = "";
        this.secret = "";
        this.loginInProgress = false;
        this.loggedIn = false;
        // The user is read before resetUser so that its username is still available for clearing
        // aliases.
        O2obUser user = O2obUserManager.getInstance().getUser();
        AppConfig.getInstance().clearDeviceAliases(user.getUsername());
        O2obUserManager.getInstance().resetUser();
        ThirdpartyLogoutUtil.removeAllAccounts(activity);
    }
}
