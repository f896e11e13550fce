package cn.sharesdk.facebook;

/**
 * Stand-in for ShareSDK's Facebook platform: not the real SDK, only the platform name the app uses.
 */
public class Facebook {
    public static final String NAME = "Facebook";
}
