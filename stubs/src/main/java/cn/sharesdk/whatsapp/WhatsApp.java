package cn.sharesdk.whatsapp;

/**
 * Stand-in for ShareSDK's WhatsApp platform: not the real SDK, only the platform name the app uses.
 */
public class WhatsApp {
    public static final String NAME = "WhatsApp";
}
