package cn.sharesdk.tencent.qq;

/**
 * Stand-in for ShareSDK's QQ platform: not the real SDK, only the platform name the app uses.
 */
public class QQ {
    public static final String NAME = "QQ";
}
