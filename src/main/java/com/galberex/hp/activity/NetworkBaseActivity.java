/*
 * Base activity for screens that need the logged-in user's session. On creation it copies the
 * stored user's fields and the screen size into public fields, registers a receiver for two app
 * broadcasts, then runs five overridable setup hooks in a fixed order. The resumed flag, set in
 * onResume and cleared in onPause, gates the update prompt that the receiver can open. Back
 * presses go first to the fragment last passed to onFragmentSelected, then to the fragment back
 * stack, and only then to the default behaviour.
 */
package com.galberex.hp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;

import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.connection.XmppConnecManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.FragmentCallback;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.core.device.AppPreferences;
import com.galberex.hp.fragment.BaseFragment;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ScreenUtils;
import com.galberex.hp.view.dialog.UpdateAppPromptDialog;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.Map;

public abstract class NetworkBaseActivity extends FragmentActivity implements FragmentCallback {
    public Context context;
    public NetworkBaseActivity activity;

    /**
     * Fragment given the first chance to consume a back press. Each onFragmentSelected call
     * replaces it, and nothing in this class resets it to null.
     */
    private BaseFragment backHandler;

    private String logTag = getClass().getSimpleName();

    public LayoutInflater inflater;

    public String username;
    public String password;
    public String userType;
    public String nickname;

    public int screenWidth;
    public int screenHeight;

    /**
     * Starts at 0, so the first call to isNotFastClick always passes.
     */
    private long lastClickTime = 0;

    /**
     * True only between onResume and onPause. The receiver checks it so the update prompt appears
     * only on a foreground activity.
     */
    private boolean resumed = false;
    /**
     * Non-null while an update dialog is open. Its dismiss listener resets it, so showUpdateDialog
     * opens at most one dialog at a time.
     */
    private UpdateAppPromptDialog updateDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(this).onAppStart();

        this.activity = this;
        this.context = this;
        inflater = LayoutInflater.from(context);

        screenWidth = ScreenUtils.getScreenWidth();
        screenHeight = ScreenUtils.getScreenHeight();

        // These fields are filled before the hooks below run, so subclasses can read them from
        // initViews onward.
        O2obUser user = O2obUserManager.getInstance().getUser();
        this.username = user.getUsername();
        this.password = user.getPassword();
        this.userType = user.getUsertype();
        this.nickname = user.getNickname();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galberex.action.crowded_offline");
        filter.addAction("com.galberex.hp.action.show_update_pu_dialod");
        // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps (from API 33).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(offlineReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(offlineReceiver, filter);
        }

        // The hooks run in this order after the fields and receiver are ready; each is empty here,
        // and subclasses override only what they need.
        initViews();
        initData();
        initListeners();
        loadExtras();
        onInitFinished();
    }

    /****** structure utils *****/
    @Override
    public void onFragmentSelected(BaseFragment fragment) {
        this.backHandler = fragment;

    }

    @Override
    public void onBackPressed() {
        boolean back = false;

        if (backHandler != null) {
            // A true result means the fragment handled the press, and nothing further happens.
            back = backHandler.handleBackPressed();
        }

        if (!back) {
            // With an empty back stack the default handling runs; otherwise only the top fragment
            // transaction is popped.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }

    }

    public void initViews() {
    }

    public void initData() {
    }

    public void initListeners() {
    }

    public void loadExtras() {
    }

    public void onInitFinished() {
    }

    /**
     * Returns false when called within 500 ms after the previous call. Every call updates
     * lastClickTime, so repeated taps keep being rejected: calls at 1000, 1300 and 1600 give true,
     * false, false. A clock that reads at or before lastClickTime counts as clickable.
     */
    public boolean isNotFastClick() {
        boolean clickable;

        long currentTime = System.currentTimeMillis();

        if (currentTime > lastClickTime && currentTime < (lastClickTime + 500)) {
            lastClickTime = System.currentTimeMillis();
            clickable = false;
        } else {
            lastClickTime = System.currentTimeMillis();
            clickable = true;
        }

        return clickable;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Push is re-enabled only when the stored status for this username is 1; this method never
        // disables it.
        if (AppPreferences.getMessagePushStatus(username) == 1) {
            PushAgent.getInstance(this).enable();
        }
        resumed = true;

        // reconnect also when an activity resume and connection is off
        AppConfig config = AppConfig.getInstance();
        // Starts the keep-alive only when auto-reconnect is configured and it is not already
        // running, so a second loop is not started.
        if (config.autoReconnect && !XmppConnecManager.getInstance().isKeepAliveRunning()) {
            XmppConnecManager.getInstance().startKeepAlive();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    private void showUpdateDialog(String deviceId, int updateType) {
        if (updateDialog == null) {
            updateDialog = new UpdateAppPromptDialog(activity, deviceId, updateType);
            updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    updateDialog = null;
                }
            });
            updateDialog.show();

            // Marks the device as processing, so later update broadcasts for it are skipped by the
            // receiver's isDeviceProcessing check. Dismissing the dialog does not clear this mark
            // here.
            AccountManager.getInstance().setDeviceProcessing(deviceId, true);
        }
    }

    /**
     * Finishes every tracked activity first, then drops the server connection.
     */
    public void clearUserData() {
        AppConfig.getInstance().finishAllActivities();
        OpenFireManager.disconnect();
    }

    private BroadcastReceiver offlineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galberex.action.crowded_offline".equals(intent.getAction())) {
                showOfflineDialog();
            } else if ("com.galberex.hp.action.show_update_pu_dialod".equals(intent.getAction())) {
                final String deviceId = intent.getStringExtra("deviceId");
                // A broadcast without updateType uses type 1.
                int updateType = intent.getIntExtra("updateType", 1);

                final AccountManager acm = AccountManager.getInstance();

                // Broadcasts that arrive while paused are dropped, not queued. Suppressed or
                // already-processing devices are ignored as well.
                if (!resumed) {
                    return;
                }
                if (AccountManager.isNoShowUpdatePrompt(deviceId)) {
                    return;
                }
                if (acm.isDeviceProcessing(deviceId)) {
                    return;
                }
                showUpdateDialog(deviceId, updateType);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logError(logTag, "onDestroy");
        if (offlineReceiver != null) {
            // Matches the registration made in onCreate, so the receiver does not outlive the
            // activity.
            unregisterReceiver(offlineReceiver);
        }

    }

    /**
     * Shows the offline alert; on confirmation the account is logged out.
     */
    private void showOfflineDialog() {
        Map<String, String> map = new HashMap<>();
        map.put("title", activity.getString(R.string.message_dialog_system_alert));
        map.put("content", activity.getString(R.string.message_dialog_offline));

        DialogHelper.showConfirmDialog(activity, map, false, new TimeoutCallback() {
            @Override
            public void onStatus(boolean bool) {
                // Only confirmation (true) logs the account out; any other answer just closes the
                // dialog.
                if (bool) {
                    AccountManager.getInstance().logout(activity);
                }
            }
        });

    }
}
