/*
 * Keeps one progress-style HttpRequestDialog in the static currentDialog, together with one Timer
 * that can dismiss it after a delay. Each HttpRequestDialog show method first calls dismissDialog,
 * which cancels the timer and dismisses any showing dialog, so a new dialog replaces the old one
 * and its pending timeout. showConfirmDialog works separately: it builds its own MessageDialog and
 * passes the shared confirmed flag to the callback when that dialog closes.
 */
package com.galberex.hp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.view.dialog.BaseDialog;
import com.galberex.hp.view.dialog.HttpRequestDialog;
import com.galberex.hp.view.dialog.MessageDialog;

import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class DialogHelper {
    private static HttpRequestDialog currentDialog;
    private static Timer dismissTimer;
    /**
     * Shared by all confirm dialogs. The confirm button sets it true, the cancel button sets it
     * false, and onDismiss reads it. It keeps its value from one dialog to the next.
     */
    private static boolean confirmed = false;
    /**
     * In milliseconds, so 100000 is 100 seconds. Only showTakePhotoDialog uses it.
     */
    private static int dismissTimeout = 100000;

    public static void showTakePhotoDialog(final Activity activity) {
        if (activity != null) {
            dismissDialog();
            String strTip = activity.getResources().getString(R.string.dialog_msg_take_picture);
            currentDialog = new HttpRequestDialog(activity).setMessage(strTip);
            currentDialog.showFullWidth();
            currentDialog.setCancelable(true);
            // dismissDialog has already cancelled any timer. This block also clears the reference
            // before a new Timer is made.
            if (dismissTimer != null) {
                dismissTimer.purge();
                dismissTimer.cancel();
                dismissTimer = null;
            }
            dismissTimer = new Timer();
            // The TimerTask runs on the Timer's own background thread, not on the main thread.
            dismissTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    dismissDialog();
                }
            }, dismissTimeout);
        }
    }

    public static void showDialog(final Activity activity, String tip) {
        if (activity != null) {
            dismissDialog();
            currentDialog = new HttpRequestDialog(activity).setMessage(tip);
            currentDialog.setCancelable(true);
            currentDialog.showFullWidth();
        }
    }

    /**
     * Like showDialog, but the caller chooses whether the dialog can be cancelled, and it is
     * dismissed automatically after timeout ms.
     */
    public static void showDialogWithTimeout(final Activity activity, String tip, boolean cancelable, long timeout) {
        if (activity != null) {
            dismissDialog();
            currentDialog = new HttpRequestDialog(activity).setMessage(tip);
            currentDialog.setCancelable(cancelable);
            currentDialog.showFullWidth();
            dismissTimer = new Timer();
            dismissTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    dismissDialog();
                }
            }, timeout);
        }
    }

    public static void showDialogWithCallback(final Activity activity, String tip,
                                              final TimeoutCallback callback, long timeout) {
        if (activity != null) {
            dismissDialog();
            currentDialog = new HttpRequestDialog(activity).setMessage(tip);
            currentDialog.setCancelable(true);
            currentDialog.showFullWidth();
            dismissTimer = new Timer();
            dismissTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    dismissDialog();
                    callback.onComplete();
                }
            }, timeout);
        }
    }

    public static boolean isDialogShowing() {
        // Tracks only HttpRequestDialogs; a dialog opened by showConfirmDialog is never reported
        // here.
        return currentDialog != null && currentDialog.isShowing();
    }

    public static void dismissDialog() {
        // A cancelled Timer cannot be scheduled again, which is why every timed show path creates
        // a new one. currentDialog is cleared only when it was showing.
        if (dismissTimer != null) {
            dismissTimer.purge();
            dismissTimer.cancel();
        }
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /*
    关闭弹窗，0.2s后执行回调
     */
    public static void dismissDialogThen(final TimeoutCallback callback) {
        // With no current dialog the callback never runs. The 200 ms delay starts when the
        // dismissal completes, on the main thread.
        if (dismissTimer != null) {
            dismissTimer.purge();
            dismissTimer.cancel();
        }
        if (currentDialog != null) {
            final DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete();
                        }
                    }, 200);
                }
            };
            // If the dialog is already hidden, the listener is called at once, so the callback
            // still runs 200 ms later. The field is cleared in both branches.
            if (currentDialog.isShowing()) {
                currentDialog.setOnDismissListener(listener);
                currentDialog.dismiss();
            } else {
                listener.onDismiss(currentDialog);
            }
            currentDialog = null;
        }
    }

    public static void showConfirmDialog(final Activity activity, Map<String,String> msg, boolean cancelable, TimeoutCallback callback) {
        // The title and content come from the title and content keys of msg. callback.onStatus
        // receives confirmed when the dialog is dismissed, and a null callback is skipped.
        if (activity != null) {
            final TimeoutCallback setCallback = callback;
            String title = msg.get("title");
            String content = msg.get("content");

            final MessageDialog dialog = new MessageDialog(activity,title,content);
            // ClickCallback is an inner class of BaseDialog, so it needs an outer instance,
            // built here on the application context.
            dialog.setConfirmButton(activity.getString(R.string.message_dialog_confirm), 
                    Objects.requireNonNull(new BaseDialog(O2obApplication.getInstance())).new ClickCallback() {
                @Override
                public void onClicked(Dialog d, View v) {
                    confirmed = true;
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (setCallback!=null){
                        setCallback.onStatus(confirmed);
                    }
                }
            });
            // The cancel button is added only when cancelable is true. setCancelable(false) below
            // still stops the back key from closing the dialog either way.
            if (cancelable){
                dialog.setCancelButton(activity.getString(R.string.message_dialog_cancle), 
                        Objects.requireNonNull(new BaseDialog(O2obApplication.getInstance())).new ClickCallback() {
                    @Override
                    public void onClicked(Dialog d, View v) {
                        confirmed = false;
                    }
                });
            }
            dialog.setCancelable(false);
            dialog.showWithWidth();
        }
    }
}
