package cn.sharesdk.sina.weibo;

/**
 * Stand-in for ShareSDK's SinaWeibo platform: not the real SDK, only the platform name the app uses.
 */
public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
