/*
 * Signs the user out of the five social platforms named below through ShareSDK, calling
 * removeAccount on each in turn.
 */
package com.galberex.hp.core.state;

import android.app.Activity;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

public class ThirdpartyLogoutUtil {
    private static String TAG = "ThirdpartyLoginUtil";

    public static void removeAllAccounts(Activity activity)  {
        // Each platform comes from ShareSDK.getPlatform with the given Activity; nothing here
        // catches exceptions, so one thrown for any platform stops the calls after it.
        Platform qq = ShareSDK.getPlatform(activity, QQ.NAME);
        qq.removeAccount();
        Platform sinaWeibo = ShareSDK.getPlatform(activity, SinaWeibo.NAME);
        sinaWeibo.removeAccount();
        Platform wechat = ShareSDK.getPlatform(activity, Wechat.NAME);
        wechat.removeAccount();
        Platform facebook = ShareSDK.getPlatform(activity, Facebook.NAME);
        facebook.removeAccount();
        Platform twitter = ShareSDK.getPlatform(activity, Twitter.NAME);
        twitter.removeAccount();
    }
}
