package cn.sharesdk.wechat.friends;

/**
 * Stand-in for ShareSDK's Wechat platform: not the real SDK, only the platform name the app uses.
 */
public class Wechat {
    public static final String NAME = "Wechat";
}
