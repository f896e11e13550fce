package cn.sharesdk.tencent.qq;

/**
 * Stand-in for ShareSDK's QQClientNotExistException: not the real SDK. Reported through
 * onError when the QQ client is missing (a host sets it with ShareSDK.setError).
 */
public class QQClientNotExistException extends Exception {
}
