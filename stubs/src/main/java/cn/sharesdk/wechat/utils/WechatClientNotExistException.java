package cn.sharesdk.wechat.utils;

/**
 * Stand-in for ShareSDK's WechatClientNotExistException: not the real SDK. Reported through
 * onError when the WeChat client is missing (a host sets it with ShareSDK.setError).
 */
public class WechatClientNotExistException extends Exception {
}
