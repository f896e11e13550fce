/*
 * Holds TimeoutCallback, a nested subclass of core.callback.TimeoutCallback that adds no members.
 */
package com.galberex.hp.core;

/* 确认对话框的回调：onStatus(true) 表示用户点了确认
 *
 */
public class ConfirmDialogCallbacks {

    public static class TimeoutCallback extends com.galberex.hp.core.callback.TimeoutCallback {
    }
}
