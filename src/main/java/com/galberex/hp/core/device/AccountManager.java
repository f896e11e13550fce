/*
 * Keeps per-session device bookkeeping for the logged-in user and runs actions that span all of
 * the user's devices. A lazily created singleton holds two things: an in-memory list of devices
 * with a command in progress, and one Timer that guards a device reboot. Update-prompt suppression
 * is stored in shared preferences instead, so it survives restarts. Device sweeps load the user's
 * devices from the local database, send commands or online checks through the XMPP layer, save the
 * results and announce changes by broadcast. Logout shuts the session down in order and opens the
 * login screen, and checkDaemonService restarts the background service or re-arms the heartbeat
 * alarm.
 */
package com.galberex.hp.core.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.android.volley.VolleyError;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.activity.LoginActivity;
import com.galberex.hp.activity.NetworkBaseActivity;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.connection.XmppConnecManager;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.http.VolleyInterface;
import com.galberex.hp.core.http.VolleyRequest;
import com.galberex.hp.core.service.DaemonService;
import com.galberex.hp.core.service.SyncUserDataService;
import com.galberex.hp.core.state.O2obLoginManager;
import com.galberex.hp.util.AppUtils;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 账户管理
 */
public class AccountManager {
    /**
     * Shared singleton, built on the first call to getInstance.
     */
    private static AccountManager instance = null;
    /**
     * Holds only the pending reboot timeout. scheduleRebootTimeout replaces it and
     * cancelRebootTimeout sets it back to null.
     */
    private Timer timer = null;
    /**
     * Ids of devices with a command in progress. The list lives in memory only, so it starts empty
     * after a process restart, and clearNoShowUpdatePrompts also empties it.
     */
    private List<String> processingDeviceIds = new ArrayList<String>();

    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * 调度启动Heartbeat Receiver
     */
    public static void scheduleHeartbeat() {
        Context context = O2obApplication.getInstance();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A fixed request code and action with FLAG_CANCEL_CURRENT make each call replace the
        // earlier PendingIntent, and the cancel below removes any alarm tied to an equal
        // broadcast. The alarm then fires at once and repeats every 30 000 ms, waking the device.
        // Since API 19, repeating alarms are inexact, so the interval is only a lower bound.
        PendingIntent pi = PendingIntent.getBroadcast(context, 2015061400,
                new Intent("com.o2ob.action.TIMING_HEARTBEAT").setPackage(context.getPackageName()),
                PendingIntent.FLAG_CANCEL_CURRENT);
        //取消前一次的启动心跳BroadcastReceiver的定时器
        am.cancel(pi);
        //设置定时器循环激活广播接收器
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 30 * 1000, pi);
    }

    /**
     * 切换设备的命令状态
     * @param deviceId
     * @param flag 是否正在给该设备更新中
     */
    public void setDeviceProcessing(String deviceId, boolean flag) {
        // Each true adds one entry and each false removes one entry. A true therefore needs a
        // matching false before isDeviceProcessing reports the id as idle.
        if (!flag) {
            processingDeviceIds.remove(deviceId);
        } else {
            processingDeviceIds.add(deviceId);
        }
    }

    /**
     * 该设备是否正在给某项进行中
     * @param deviceId
     * @return true:正在工作中，false:空闲中
     */
    public boolean isDeviceProcessing(String deviceId) {

        // Compares ids with equals in the in-memory list. The preference-backed prompt flags do
        // not affect the result.
        return processingDeviceIds.contains(deviceId);
    }

    /**
     * 是否不需要显示升级对话框
     * @param deviceId 设备id
     * @param flag true:不需要显示，false：需要显示
     */
    public static void setNoShowUpdatePrompt(String deviceId, boolean flag) {
        SharedPreferences prefs = AppPreferences.getPrefs();
        // The flagged ids are kept as one comma-joined string. For example, flagging A and then B
        // on an empty value gives ",A,B".
        String value = prefs.getString("no_show_update_App_prompt", "");

        if (flag) {
            value += "," + deviceId;
        } else {
            // Unflagging removes every occurrence of the id text, so clearing A from ",A,B" leaves
            // ",,B". The leftover comma stays in the string.
            value = value.replace(deviceId, "");
        }

        // commit writes synchronously, so the value is saved before the method returns.
        prefs.edit().putString("no_show_update_App_prompt", value).commit();
    }

    /**
     * 清除所有不需要显示升级对话框的设备信息，主要用作于重新登陆时调用
     */
    public void clearNoShowUpdatePrompts() {
        SharedPreferences prefs = AppPreferences.getPrefs();
        // Writing an empty string turns the prompt back on for every device. The in-progress list
        // is emptied in the same call.
        prefs.edit().putString("no_show_update_App_prompt", "").commit();
        if (processingDeviceIds != null) {
            processingDeviceIds.clear();
        }
    }

    /**
     * 是否不需要显示App升级对话框
     * @param deviceId
     * @return true:不需要，false:需要显示
     */
    public static boolean isNoShowUpdatePrompt(String deviceId) {
        SharedPreferences prefs = AppPreferences.getPrefs();
        String value = prefs.getString("no_show_update_App_prompt", "");
        // A plain substring test on the stored string: it returns true when the id text occurs
        // anywhere in it.
        return value.contains(deviceId);
    }

    /**
     * Sends command byte 34 with an empty payload to each of the current user's devices through
     * OpenFireManager.
     */
    public void sendCommandToAllDevices()
    {
        List<Device> devices = DeviceManager.getInstance().findDevicesByUser(O2obUserManager.getInstance().getUser().getUsername());
        // A single device with an empty id is treated as no real device, and nothing is sent. An
        // empty list also sends nothing because the loop never runs, and the size check keeps
        // get(0) from running on it.
        if(devices.size() == 1 && "".equals(devices.get(0).getDeviceId()))
            return;
        for (int i = 0; i < devices.size(); i++) {
            Device deviceTemp = devices.get(i);
            OpenFireManager.sendMessage(deviceTemp.getDeviceId(), DeviceCommandDispatcher.buildCommand((byte) 34, ""));
        }
    }
    /**
     * Asks each of the user's devices for its online state. Each answer is applied later in the
     * callback, as replies arrive.
     */
    public void refreshDeviceStatuses()
    {
        try {
            // Skips the whole sweep unless the XMPP session is authenticated. An exception thrown
            // while the loop runs is logged by the catch below.
            if(!XmppConnecManager.getInstance().getConnection().isAuthenticated())
                return;
            List<Device> devices = DeviceManager.getInstance().findDevicesByUser(O2obUserManager.getInstance().getUser().getUsername());
            // Uses the same guard against a placeholder device as sendCommandToAllDevices.
            if(devices.size() == 1 && "".equals(devices.get(0).getDeviceId()))
                return;

            for (int i = 0; i < devices.size(); i++) {
                final Device device = devices.get(i);
                // The callback captures this device object, so its changes are written over the
                // stored row when a reply comes. Exceptions thrown inside the callback happen
                // after this method has returned, outside its try.
                OpenFireManager.checkOnlineStatus(device, new TimeoutCallback() {
                    @Override
                    public void onCode(int code) {
                        // Only code 1 counts as connected. Any other code stores state 0.
                        if(code == 1)
                        {
                            // 已连接
                            device.setDeviceState(1);
                            String adminUserStyle = device.getAdminUserStyle();
                            // The update prompt requires adminUserStyle to parse as the integer 1.
                            // A value that is not numeric makes parseInt throw
                            // NumberFormatException.
                            if(adminUserStyle != null && !"".equals(adminUserStyle) &&
                            Integer.parseInt(adminUserStyle) == 1)
                            {
                                // Prompts only when the remote version code is strictly greater.
                                // For example, remote 12 over local 11 prompts, but 11 over 11
                                // does not.
                                if(device.getDeviceRemoteVersionCode()>device.getDeviceVersionCode())
                                {
                                    sendShowUpdateDialog(device.getDeviceId());
                                }
                            }
                        }
                        else
                        {
                            // 未连接
                            device.setDeviceState(0);
                        }
                        // The row is saved and the list refresh is broadcast for every reply,
                        // whatever the code.
                        DeviceManager.getInstance().updateDevice(device);
                        Intent deviceListIntent = new Intent("com.galberex.action.refresh_device_list");
                        O2obApplication.getInstance().sendBroadcast(deviceListIntent);
                        String roomId = AppConfig.getInstance().getRoomId();
                        // The status broadcast goes out only for the device whose id equals the
                        // current room id.
                        if(device.getDeviceId().equals(roomId))
                        {
                            Intent statusIntent = new Intent("com.galberex.action.changed_device_status");
                            // Code 1 sends status 0 and code 2 sends -3. Any other code still
                            // sends the intent, but with no status extra.
                            if(code == 1)
                            {
                                statusIntent.putExtra("status", 0);
                            }
                            else
                            if(code == 2)
                            {
                                statusIntent.putExtra("status", -3);
                            }
                            O2obApplication.getInstance().sendBroadcast(statusIntent);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.logThrowable("AccountManager", e);
        }
    }

    /**
     * 上报客户端程序数据
     * @param wifiVideoAmount
     */
    public void reportClientData(boolean wifiVideoAmount) {
        Map<String, String> dataMap = new HashMap<String, String>();

        // The serial comes from Build.SERIAL through getDeviceSerial.
        String deviceUuid = getDeviceSerial();
        dataMap.put("deviceUuid", deviceUuid);
        dataMap.put("appVersion", ""+ AppUtils.getVersionCode(O2obApplication.getInstance()));
        // The two video flags are always opposite: true sends wifi "1" and mobile "0", false sends
        // the reverse.
        dataMap.put("wifiVideoAmount", wifiVideoAmount?"1":"0");
        dataMap.put("mobileVideoAmount", wifiVideoAmount?"0":"1");
        // The request's outcome is only logged or printed, so callers receive no result or error.
        VolleyRequest.request(ServerConfig.getInstance().clientDataPath,
                dataMap, new VolleyInterface() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Logger.logError("AccountManager", "report client data result:" + result.toString());
                    }

                    @Override
                    public void onError(VolleyError volleyError) {
                        volleyError.printStackTrace();
                    }
                });
    }

    /**
     * 上报用户操作
     * @param operationType 操作类型
     */
    public void reportUserOperation(int operationType) {
        Map<String, String> dataMap = new HashMap<String, String>();

        // The operation type is the only field sent. As in reportClientData, the result is only
        // logged.
        dataMap.put("operationType", String.valueOf(operationType));
        VolleyRequest.request(ServerConfig.getInstance().userOperationPath,
                dataMap, new VolleyInterface() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Logger.logError("AccountManager", "report user operation result:" + result.toString());
                    }

                    @Override
                    public void onError(VolleyError volleyError) {
                        volleyError.printStackTrace();
                    }
                });
    }

    /**
     * Returns Build.SERIAL directly. reportClientData sends it as deviceUuid.
     */
    public String getDeviceSerial() {
        return Build.SERIAL;
    }

    /**
     * 发送广播，弹出升级对话框
     */
    public void sendShowUpdateDialog(String deviceId) {
        // Receivers read the target device from the deviceId extra. refreshDeviceStatuses calls
        // this for admin-owned devices whose remote version code is higher.
        Intent intent = new Intent("com.galberex.hp.action.show_update_pu_dialod");
        intent.putExtra("deviceId", deviceId);
        O2obApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * 启动重启超时定时器，超时后提示重启失败并恢复设备的重启状态
     * @param deviceId
     */
    public void scheduleRebootTimeout(final String deviceId) {
        // Cancels any earlier timer first, so only the latest reboot is watched. Starting a reboot
        // on a second device drops the first device's timeout.
        cancelRebootTimeout();
        timer = new Timer();
        // Fires once after 50 000 ms, on the Timer's own thread rather than the main thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ToastUtils.showToast(O2obApplication.getInstance().getResources().getString(R.string.restart_failed));
                Device device = DeviceManager.getInstance()
                        .findDevice(O2obUserManager.getInstance()
                                .getUser().getUsername(), deviceId);
                // findDevice's result is used with no null check, so the device row must still
                // exist when the timeout fires.
                device.setIsRebootingDevice(false);
                DeviceManager.getInstance().updateDevice(device);
                // Tells views to redraw the reboot state after the flag has been cleared and
                // saved.
                Intent intent = new Intent("com.galberex.hp.action.update_reboot_device_view");
                O2obApplication.getInstance().sendBroadcast(intent);
            }
        }, 50000);
    }

    /**
     * 取消重启超时定时器
     */
    public void cancelRebootTimeout() {
        if (timer != null) {
            // purge drops cancelled tasks and cancel stops the timer thread, so the pending task
            // never runs. Setting the field to null lets the next schedule start a fresh Timer.
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Shuts the session down in this order: keep the username for the next login, stop XMPP, the
     * reboot timer, the sync service and the image caches, reset AppConfig, log out, clear the
     * activity's user data, then open the login screen.
     */
    public void logout(Activity activity) {
        O2obUser user = O2obUserManager.getInstance().getUser();
        // Only PHONE and EMAIL accounts keep their username as the temporary login name. Every
        // other account type clears it.
        if (user.getUsertype().equals("PHONE")
                || user.getUsertype().equals("EMAIL")) {
            AppPreferences.setTempUsername(user.getUsername());
        } else {
            AppPreferences.setTempUsername("");
        }

        // The connection stops before AppConfig and the login state are reset.
        XmppConnecManager.getInstance().stop();

        AccountManager.getInstance().cancelRebootTimeout();
        activity.stopService(new Intent(activity, SyncUserDataService.class));
        com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().clearCaches(); //清除图片缓存
        AppConfig.getInstance().reset();

        O2obLoginManager.getInstance().logout(activity);

        // Only a NetworkBaseActivity offers clearUserData. Other activities skip this step.
        if (activity instanceof NetworkBaseActivity) {
            ((NetworkBaseActivity) activity).clearUserData();
        }
        // LoginActivity starts without flags, and the calling activity is not finished here.
        Intent intent = new Intent();
        intent.setClass(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Does nothing while AppConfig is muted. Otherwise it starts DaemonService if it is stopped,
     * or re-arms the heartbeat alarm if it is running. The fresh-start branch does not schedule
     * the heartbeat itself.
     */
    public void checkDaemonService() {
        if (AppConfig.getInstance().muted) {
            return;
        }
        if(!isServiceRunning(O2obApplication.getInstance(), DaemonService.class))
        {
            Logger.logError("AccountManager", "DaemonService has stopped");
            O2obApplication.getInstance().startService(new Intent(O2obApplication.getInstance(),DaemonService.class));
        }
        else
        {
            scheduleHeartbeat();
            Logger.logError("AccountManager", "DaemonService is running.");
        }
    }

    /**
     * Matches the service by class name among the running services. Since API 26,
     * getRunningServices lists only the caller's own services, which still covers a service of
     * this app.
     */
    public static boolean isServiceRunning(Context mContext,Class<?> serviceClass){
            final ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            // A null or empty list counts as not running.
            if (services == null || services.size() == 0){
                return false;
            }
            for (ActivityManager.RunningServiceInfo runningServiceInfo : services){
                if (runningServiceInfo.service.getClassName().equals(serviceClass.getName())){
                    return true;
                }
            }
            return false;
    }
}
