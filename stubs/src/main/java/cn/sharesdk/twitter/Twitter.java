package cn.sharesdk.twitter;

/**
 * Stand-in for ShareSDK's Twitter platform: not the real SDK, only the platform name the app uses.
 */
public class Twitter {
    public static final String NAME = "Twitter";
}
