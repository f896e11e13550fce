/*
 * Decodes JSON command strings that arrive from devices and routes each one by its numeric
 * COMMAND_TYPE to a private handler. The handlers update the locally stored Device record through
 * DeviceManager, notify the UI, or both. UI notification goes through the Handler held by
 * HandlerHolder, as Message objects with integer what codes, or through application-wide
 * broadcasts and toasts. Many handlers only notify when the command's PUID equals the room id held
 * in AppConfig. The class also builds outgoing command JSON in the same field layout and sends
 * chat messages over the XMPP connection on a background thread. Parsing and lookup errors are
 * logged rather than thrown to callers.
 */
package com.galberex.hp.b.iq;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.connection.XmppConnecManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.core.device.FeedingManager;
import com.galberex.hp.core.event.HandlerHolder;
import com.galberex.hp.core.http.VolleyInterface;
import com.galberex.hp.core.http.VolleyRequest;
import com.galberex.hp.core.state.O2obLoginManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtils;
import com.orhanobut.logger.Printer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static. The only mutable state is the receiveCount counter, so no instance is
 * ever created.
 */
public class DeviceCommandDispatcher {

    private static String LOG_TAG = "ConnecMethod";

    /**
     * Entry point for one incoming command: returns quietly on null, empty or "{}" input, logs the
     * raw JSON, then switches on COMMAND_TYPE. Any exception that escapes a handler, including
     * parse errors, is caught at the bottom and logged, so a bad command never reaches the caller.
     */
    public static void handleCommand(String message) {
        try {
            if (message == null || message.equals("{}") || message.equals("")) {
                return;
            }

            getLogger().json(message);

            // CONTENT is read with optString, so a nested JSON object comes back as its JSON text;
            // the handlers parse that text again. A missing RESULT_CODE reads as 0, which every
            // result == 0 check below treats as success.
            JSONObject json = new JSONObject(message);
            String type = json.optString("COMMAND_TYPE");
            String content = json.optString("CONTENT");
            String deviceId = json.optString("PUID");
            String user = json.optString("CUID");
            int result = json.optInt("RESULT_CODE");

            // optString turns a numeric field into its text, so {"COMMAND_TYPE":58} gives "58",
            // which parseInt turns into 58 and routes to handleFeedResult. A missing type gives
            // "", which makes parseInt throw NumberFormatException; the outer catch logs it.
            switch (Integer.parseInt(type)) {
                case -100:
                    logReceive(deviceId);
                    break;

                case -21:
                    handleClearDataResult(result);
                    break;

                case -19:
                    notifyResult(content);
                    break;

                case -17:
                    notifyValue(content);
                    break;

                case -15:
                    notifyStatus(content);
                    break;

                case -13:
                    handleSensorCloseResult(result);
                    break;

                case -11:
                    handleSensorOpenResult(result);
                    break;

                case 53:
                    handleSetPlanResult(deviceId, content, result);
                    break;

                case 56:
                    handleVolumeUpdate(deviceId, content);
                    break;

                case 58:
                    handleFeedResult(user, deviceId, result, content);
                    break;

                case 59:
                    broadcastVideoJoinRoom(content);
                    break;

                case 61:
                    handleAddPlanResult(deviceId, content, result);
                    break;

                case 62:
                    handleUnusedEvent(result, content);
                    break;

                case 63:
                    handleDeletePlanResult(deviceId, content, result);
                    break;

                case 64:
                    handleAudioTypeUpdate(user, deviceId, result, content);
                    break;

                case 65:
                    // A result of 0 shows the intercom success text from resources; any other
                    // value shows the failure text.
                    if (result == 0) {
                        ToastUtils.showToast(O2obApplication.getInstance().getResources()
                                .getString(R.string.intercom_success));
                    } else {
                        ToastUtils.showToast(O2obApplication.getInstance().getResources()
                                .getString(R.string.intercom_fail));

                    }

                    break;

                case 66:
                    notifyEvent901(content);
                    break;

                case 67:
                    broadcastVideoRoomFull();
                    break;

                case 68:
                    handleTimeSync(deviceId);
                    break;

                case 69:
                    handleLed6Update(deviceId, content);
                    break;

                case 71:
                    handleAudioStatusUpdate(deviceId, content);
                    break;

                case 72:
                    handleDeviceStatusSync(content);
                    break;

                case 73:
                    notifyVersionInfo(content);
                    break;

                case 74:
                    handleVersionCompare(content);
                    break;

                case 75:
                    handleVersionInfo(content);
                    break;

                case 76:
                    // Types 76 to 79 get the whole raw message rather than CONTENT, because their
                    // handlers read PUID from the top level of the command.
                    handleEmptyVersion(message);
                    break;

                case 77:
                    handleFirmwareStatus7(message);
                    break;

                case 78:
                    handleFirmwareStatus8(message);
                    break;

                case 79:
                    handleFirmwareStatus9(message);
                    break;

                case 80:
                    handleFirmwareNeedUpdate(deviceId);
                    break;

                case 81:
                    notifySharingAccountUpdate(result, content);
                    break;

                case 82:
                    notifyEvent940(content);
                    break;

                case 83:
                    notifyCheckSharingPassword(content);
                    break;

                case 84:
                    notifyUnbind(content);
                    break;

                case 85:
                    notifyEvent943(content);
                    break;

                case 86:
                    // The parsed top-level object is passed here only so the handler can log it
                    // after its other work.
                    handleSharingCanceled(deviceId, json);
                    break;

                case 87:
                    handleEmptyEvent(content);
                    break;

                case 88:
                    handleTimeCityNotify(deviceId, content);
                    break;

                case 89:
                    notifyEvent945(content);
                    break;

                case 90:
                    handlePermissionsUpdate(deviceId, content);
                    break;

                case 91:
                    handleTimeCityUpdate(deviceId, content);
                    break;

                case 92:
                    handleTimeCityRefresh(deviceId, content);
                    break;

                case 93:
                    // Same success/failure toast pattern as type 65, using the restart-ready
                    // strings.
                    if (result == 0) {
                        ToastUtils.showToast(O2obApplication.getInstance().getResources()
                                .getString(R.string.ready_restart_success));
                    } else {
                        ToastUtils.showToast(O2obApplication.getInstance().getResources()
                                .getString(R.string.ready_restart_failed));
                    }
                    break;

                case 94:
                    handleRebootResult(deviceId, result);
                    break;

                case 95:
                    handleStatusLedUpdate(user, deviceId, content);
                    break;

                case 96:
                    handleWeightSensorUpdate(user, deviceId, content);
                    break;

                case 97:
                    handleDeviceStatusPush(user, deviceId, content);
                    break;

                case 98:
                    handleDeviceStatusUpdate(user, deviceId, content, result);
                    break;

                // Unknown command types are ignored without logging.
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }
    }

    /** 清除数据结果 */
    private static void handleClearDataResult(int result) {
        // Unlike most toasts here, these texts are literal strings rather than string resources.
        if (result == 0) {
            ToastUtils.showToast("清除数据成功!");
        } else {
            ToastUtils.showToast("清除数据失败!");
        }
    }

    private static void handleUnusedEvent(int result, String content) {

    }

    /**
     * Stores the city field from CONTENT on the current user's record for this device. If the
     * device is the current room, it also posts handler message 100 carrying the parsed JSON. A
     * missing city makes getString throw, so nothing is stored or sent.
     */
    private static void handleTimeCityUpdate(String deviceId, String content) {
        try {
            JSONObject json = new JSONObject(content);
            String deviceTimeCity = json.getString("city");
            Device device = DeviceManager.getInstance().findDevice(O2obUserManager
                    .getInstance().getUser().getUsername(), deviceId);
            if (null != device) {
                device.setDeviceTimeCity(deviceTimeCity);

                DeviceManager.getInstance().updateDevice(device);
                // 如果是当前直播设备,则刷新相关数据
                if (deviceId.equals(AppConfig.getInstance().getRoomId())) {
                    Message msg = new Message();
                    msg.what = 100;
                    Handler handler = HandlerHolder.getInstance().getHandler();
                    if (handler != null) {
                        // The payload is the parsed CONTENT object, not the raw string, so
                        // receivers get a JSONObject.
                        msg.obj = json;
                        handler.sendMessage(msg);
                    }
                    DeviceManager.getInstance().updateDevice(device);
                }
            }
        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }
    }

    /**
     * Behaves like handleTimeCityUpdate and sends the same what 100, but the city value is only
     * checked for presence, never written to the Device. The stored record is saved unchanged.
     */
    private static void handleTimeCityNotify(String deviceId, String content) {
        try {
            JSONObject json = new JSONObject(content);
            // 缺少 city 字段时抛出异常
            json.getString("city");
            Device device = DeviceManager.getInstance().findDevice(O2obUserManager
                    .getInstance().getUser().getUsername(), deviceId);
            if (null != device) {

                DeviceManager.getInstance().updateDevice(device);
                // 如果是当前直播设备,则刷新相关数据
                if (deviceId.equals(AppConfig.getInstance().getRoomId())) {
                    Message msg = new Message();
                    msg.what = 100;
                    Handler handler = HandlerHolder.getInstance().getHandler();
                    if (handler != null) {
                        msg.obj = json;
                        handler.sendMessage(msg);
                    }
                    DeviceManager.getInstance().updateDevice(device);
                }
            }
        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }
    }

    /**
     * Same presence check as handleTimeCityNotify, but the room refresh goes out as what 953 with
     * the parsed JSON as payload.
     */
    private static void handleTimeCityRefresh(String deviceId, String content) {
        try {
            JSONObject json = new JSONObject(content);
            // 缺少 city 字段时抛出异常
            json.getString("city");
            Device device = DeviceManager.getInstance().findDevice(O2obUserManager
                    .getInstance().getUser().getUsername(), deviceId);
            if (null != device) {

                DeviceManager.getInstance().updateDevice(device);
                // 如果是当前直播设备,则刷新相关数据
                if (deviceId.equals(AppConfig.getInstance().getRoomId())) {
                    Message msg = new Message();
                    Handler handler = HandlerHolder.getInstance().getHandler();
                    if (handler != null) {
                        msg.obj = json;
                        msg.what = 953;

                        handler.sendMessage(msg);
                    }
                    DeviceManager.getInstance().updateDevice(device);
                }
            }
        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }
    }

    /**
     * Copies Led6Status from CONTENT into the stored device. If the device is the current room, it
     * also sends the update_led6_status broadcast, which carries no extras.
     */
    private static void handleLed6Update(String deviceId, String content) {
        try {
            JSONObject json = new JSONObject(content);

            Device device = DeviceManager.getInstance().findDevice(O2obUserManager
                    .getInstance().getUser().getUsername(), deviceId);
            if (null != device) {
                // getInt throws when Led6Status is absent or not numeric, so the record is left
                // unsaved and no broadcast goes out.
                device.setDeviceLed6Status(json.getInt("Led6Status"));
                DeviceManager.getInstance().updateDevice(device);
                // 如果是当前直播设备,则刷新相关数据
                if (deviceId.equals(AppConfig.getInstance().getRoomId())) {

                    DeviceManager.getInstance().updateDevice(device);
                    Intent i = new Intent("com.galberex.hp.action.update_led6_status");
                    O2obApplication.getInstance().sendBroadcast(i);
                }
            }

        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }
    }

    /**
     * Copies the five permission and open-status booleans from CONTENT onto the stored device.
     * getBoolean throws on any missing key, so either all five are written or none are. The device
     * lookup is not null-checked here; any resulting exception ends up in this method's catch.
     */
    private static void handlePermissionsUpdate(String deviceId, String content) {
        try {
            JSONObject json = new JSONObject(content);

            boolean openStatus = json.getBoolean("OpenStatus");
            boolean photoPermission = json.getBoolean("PhotoPermission");
            boolean callPermission = json.getBoolean("CallPermission");
            boolean feedPermission = json.getBoolean("FeedPermission");
            boolean videoPermission = json.getBoolean("VideoPermission");
            String username = O2obUserManager.getInstance().getUser().getUsername();
            Device device = DeviceManager.getInstance().findDevice(username, deviceId);
            device.setOpenStatus(openStatus);
            device.setPhotoPermission(photoPermission);
            device.setCallPermission(callPermission);
            device.setFeedPermission(feedPermission);
            device.setVideoPermission(videoPermission);
            DeviceManager.getInstance().updateDevice(device);
            // 如果是当前直播设备,则刷新相关数据
            if (deviceId.equals(AppConfig.getInstance().getRoomId())) {
                DeviceManager.getInstance().updateDevice(device);
                // Message 947 carries no payload, so the new permission values reach other code
                // only through the saved Device record.
                Message msg = new Message();
                msg.what = 947;

                Handler handler = HandlerHolder.getInstance().getHandler();
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            }

        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }
    }

    /**
     * Forwards the raw CONTENT text unchanged as the payload of handler message 945. With no
     * handler it logs "handler = null" and drops the event.
     */
    private static void notifyEvent945(String content) {
        try {
            final int event = 945;
            Message msg = new Message();
            msg.what = event;
            msg.obj = content;

            Handler handler = HandlerHolder.getInstance().getHandler();
            if (handler != null) {
                handler.sendMessage(msg);
            } else {
                Logger.logError(LOG_TAG, "handler = null");
            }
        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }
    }

    private static void handleEmptyEvent(String content) {
    }

    /**
     * Sends the canceled_device_sharing broadcast with the device id first. It then asks the
     * server to delete the device for the current user, so the broadcast goes out without waiting
     * for the HTTP result.
     */
    private static void handleSharingCanceled(String deviceId, JSONObject json) {
        // 设备共享被取消
        Intent i = new Intent("com.galberex.action.canceled_device_sharing");
        i.putExtra("deviceId", deviceId);
        O2obApplication.getInstance().sendBroadcast(i);

        Map<String, String> params = new HashMap<String, String>();

        params.put("deviceUser", deviceId);
        params.put("username", O2obUserManager.getInstance().getUser().getUsername());

        // The request posts deviceUser = PUID and username = current user to the device delete
        // method. Both callbacks only log, so a failed delete is not retried or reported to the
        // UI.
        VolleyRequest.request("device?method=delete", params, new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject response) {
                Logger.logError(LOG_TAG, response.toString());
            }

            @Override
            public void onError(VolleyError error) {

                Logger.logThrowable(LOG_TAG, error);
            }
        });
        // Runs right after the request is queued, before its callback, and logs the whole incoming
        // command.
        Logger.logError(LOG_TAG, json.toString());
    }

    /**
     * Same forwarding pattern as notifyEvent945, with what 943 and the raw CONTENT as payload.
     */
    private static void notifyEvent943(String content) {
        try {
            final int event = 943;

            Message msg = new Message();
            msg.what = event;
            msg.obj = content;

            Handler handler = HandlerHolder.getInstance().getHandler();
            if (handler != null) {
                handler.sendMessage(msg);
            } else {
                Logger.logError(LOG_TAG, "handler = null");
            }
        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }
    }

    /**
     * Logs CONTENT under the "unbind" tag, then forwards it unchanged as handler message 942.
     */
    private static void notifyUnbind(String content) {
        try {

            Logger.logError("unbind", "CONTENT:" + content);

            // 设备端返回解绑密码检测结果
            Message msg = new Message();
            msg.what = 942;
            msg.obj = content;

            Handler handler = HandlerHolder.getInstance().getHandler();
            if (handler != null) {
                handler.sendMessage(msg);
            } else {
                Logger.logError(LOG_TAG, "handler = null");
            }

        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }
    }

    /**
     * Reports the result twice: as handler message 941 carrying the raw CONTENT, and as the
     * check_sharing_pasd broadcast with CONTENT in the "result" extra. The broadcast is sent even
     * when no handler is registered.
     */
    private static void notifyCheckSharingPassword(String content) {
        try {
            final int event = 941;
            Message msg = new Message();
            msg.what = event;
            msg.obj = content;

            Handler handler = HandlerHolder.getInstance().getHandler();
            if (handler != null) {
                handler.sendMessage(msg);
            } else {
                Logger.logError(LOG_TAG, "handler = null");
            }
            Intent i = new Intent("com.galberex.action.check_sharing_pasd");
            i.putExtra("result", content);
            O2obApplication.getInstance().sendBroadcast(i);
        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }
    }

    /**
     * Same forwarding pattern as notifyEvent945, with what 940.
     */
    private static void notifyEvent940(String content) {
        try {
            final int event = 940;
            Message msg = new Message();
            msg.what = event;
            msg.obj = content;

            Handler handler = HandlerHolder.getInstance().getHandler();
            if (handler != null) {
                handler.sendMessage(msg);
            } else {
                Logger.logError(LOG_TAG, "handler = null");
            }
        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }
    }

    /**
     * Counts type -100 commands since the class was loaded; it is never reset.
     */
    private static int receiveCount = 0;

    /**
     * Increments the counter and logs it next to the sending device's PUID, so the log shows a
     * running total for all devices together.
     */
    private static void logReceive(String deviceId) {
        receiveCount++;
        Logger.logError(LOG_TAG, deviceId + "接收次数:" + receiveCount);
    }

    /**
     * Forwards a sharing-account change as handler message 939. RESULT_CODE goes in arg1 and the
     * raw CONTENT in obj, so receivers can tell success from failure without parsing.
     */
    private static void notifySharingAccountUpdate(int result, String content) {
        Logger.logError("updateSharingAccount", "data:" + content);
        try {
            int event = 939;
            // 共享账号发生更新
            Message msg = new Message();
            msg.what = event;
            msg.arg1 = result;
            msg.obj = content;

            Handler handler = HandlerHolder.getInstance().getHandler();
            if (handler != null) {
                handler.sendMessage(msg);
            } else {
                Logger.logError(LOG_TAG, "handler = null");
            }
        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }
    }

    /**
     * Stores deviceVolume from CONTENT, or 0 when it is missing, as the device's audio volume.
     * Message 104 is only sent for the current room device and carries no payload.
     */
    private static void handleVolumeUpdate(String deviceId, String content) {
        try {
            JSONObject json = new JSONObject(content);
            int mVideoVolume = json.optInt("deviceVolume", 0);

            Message msg = new Message();
            msg.what = 104; // 设备端，声音调节结果
            // 如果是当前直播设备,则刷新相关数据
            Device device = DeviceManager.getInstance().findDevice(O2obUserManager
                    .getInstance().getUser().getUsername(), deviceId);
            if (null != device) {

                device.setDeviceAudioVolume(mVideoVolume);
                DeviceManager.getInstance().updateDevice(device);
                if (deviceId.equals(AppConfig.getInstance().getRoomId())) {

                    DeviceManager.getInstance().updateDevice(device);
                    Handler handler = HandlerHolder.getInstance().getHandler();
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }

                }
            }

        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }
    }

    /**
     * Marks the device as needing a firmware update and saves it before the try block. A failed
     * lookup here therefore throws out to handleCommand's catch instead of being logged by this
     * method. It then sends message 936 with VersionStatus "6" and the PUID.
     */
    private static void handleFirmwareNeedUpdate(String deviceId) {
        Device device = DeviceManager.getInstance().getDevice(
                O2obUserManager.getInstance().getUser().getUsername(),
                deviceId);
        device.setIsNeedUpdateFirmware(true);
        DeviceManager.getInstance().updateDevice(device);
        try {
            JSONObject content = new JSONObject();
            content.put("VersionStatus", "6");
            content.put("PUID", deviceId);
            Handler handler = HandlerHolder.getInstance().getHandler();

            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.obj = content;
                msg.what = 936;
                handler.sendMessage(msg);

            }

        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }

    }

    /**
     * Shows a failure toast when RESULT_CODE is non-zero, then still goes on to apply audioType
     * from CONTENT. The device record is updated only when the command's CUID differs from the
     * current user. Room devices also get message 105 with no payload.
     */
    private static void handleAudioTypeUpdate(String username, String deviceId, int result,
            String content) {
        try {
            if (result != 0) {
                ToastUtils.showToast(O2obApplication.getInstance().getResources()
                        .getString(R.string.setFeedAudioFailure));
            }
            String name = O2obUserManager.getInstance()
                    .getUser().getUsername().toLowerCase().replace("@", "\\40");

            // A CUID equal to the current user is skipped, so a command this user sent does not
            // overwrite the local record.
            if (!name.equals(username)) {
                JSONObject json = new JSONObject(content);

                int audioType = json.optInt("audioType", 0);
                Device device = DeviceManager.getInstance().findDevice(O2obUserManager
                        .getInstance().getUser().getUsername(), deviceId);
                if (null != device) {
                    device.setDeviceAudioType(audioType);
                    DeviceManager.getInstance().updateDevice(device);
                    if (deviceId.equals(AppConfig.getInstance().getRoomId())) {

                        DeviceManager.getInstance().updateDevice(device);

                        Handler handler = HandlerHolder.getInstance().getHandler();
                        if (handler != null) {
                            final Message msg = handler.obtainMessage();
                            msg.what = 105;
                            handler.sendMessage(msg);

                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }

    }

    /**
     * On success, passes the parsed CONTENT and the PUID to FeedingManager.updateFeedPlansAsync to
     * refresh feeding plans. On failure it shows the add-plan failure toast and keeps the existing
     * plans.
     */
    private static void handleAddPlanResult(String deviceId, String content, int result) {
        try {
            if (result == 0) {
                JSONObject json = new JSONObject(content);
                FeedingManager.updateFeedPlansAsync(deviceId, json);

            } else {
                ToastUtils.showToast(O2obApplication.getInstance().getResources()
                        .getString(R.string.add_plan_failure));
            }
        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }

    }

    /**
     * Same flow as handleAddPlanResult; only the failure toast text differs.
     */
    private static void handleSetPlanResult(String deviceId, String content, int result) {
        try {
            if (result == 0) {
                JSONObject json = new JSONObject(content);
                FeedingManager.updateFeedPlansAsync(deviceId, json);

            } else {
                ToastUtils.showToast(O2obApplication.getInstance().getResources()
                        .getString(R.string.set_plan_failure));
            }
        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }

    }

    /**
     * Same flow as handleAddPlanResult, with the delete-plan failure toast.
     */
    private static void handleDeletePlanResult(String deviceId, String content, int result) {
        try {
            if (result == 0) {
                JSONObject json = new JSONObject(content);
                FeedingManager.updateFeedPlansAsync(deviceId, json);

            } else {
                ToastUtils.showToast(O2obApplication.getInstance().getResources()
                        .getString(R.string.delete_plan_failure));
            }
        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }

    }

    /**
     * Takes PUID from the top level of the full message and sends message 936 with a new object
     * holding VersionStatus "9". The firmware messages share what 936 and differ only in this
     * status value.
     */
    private static void handleFirmwareStatus9(String message) {
        try {
            JSONObject json = new JSONObject(message);
            String deviceId = json.optString("PUID");
            JSONObject content = new JSONObject();
            content.put("VersionStatus", "9");
            content.put("PUID", deviceId);

            Handler handler = HandlerHolder.getInstance().getHandler();

            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.obj = content;
                msg.what = 936;
                handler.sendMessage(msg);

            }

        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);

        }

    }

    /**
     * Same as handleFirmwareStatus9, with VersionStatus "8".
     */
    private static void handleFirmwareStatus8(String message) {
        try {
            JSONObject json = new JSONObject(message);
            String deviceId = json.optString("PUID");
            JSONObject content = new JSONObject();
            content.put("VersionStatus", "8");
            content.put("PUID", deviceId);
            Handler handler = HandlerHolder.getInstance().getHandler();

            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.obj = content;
                msg.what = 936;
                handler.sendMessage(msg);

            }

        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);

        }

    }

    /**
     * Same as handleFirmwareStatus9, with VersionStatus "7".
     */
    private static void handleFirmwareStatus7(String message) {
        try {
            JSONObject json = new JSONObject(message);
            String deviceId = json.optString("PUID");

            JSONObject content = new JSONObject();
            content.put("VersionStatus", "7");
            content.put("PUID", deviceId);
            Handler handler = HandlerHolder.getInstance().getHandler();

            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.obj = content;
                msg.what = 936;
                handler.sendMessage(msg);

            }

        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);

        }
    }

    private static void handleEmptyVersion(String message) {
    }

    /**
     * Reads versionName and versionCode from the nested VersionInfo object and PUID from the top
     * level of CONTENT. It stores both values and clears the update-needed flag, then forwards the
     * parsed CONTENT as message 936. A versionCode that is not an integer throws
     * NumberFormatException, which only the generic catch here logs.
     */
    private static void handleVersionInfo(String content) {

        try {
            JSONObject json = new JSONObject(content);
            JSONObject versionInfo = json.getJSONObject("VersionInfo");
            String deviceId = json.optString("PUID");

            String versionName = versionInfo.getString("versionName");
            String versionCode = versionInfo.getString("versionCode");
            Device device = DeviceManager.getInstance().getDevice(
                    O2obUserManager.getInstance().getUser().getUsername(), deviceId);

            device.setIsNeedUpdateFirmware(false);
            device.setDeviceVersionName(versionName);
            device.setDeviceVersionCode(Integer.parseInt(versionCode));
            DeviceManager.getInstance().updateDevice(device);
            Handler handler = HandlerHolder.getInstance().getHandler();

            if (handler != null) {

                Message msg = handler.obtainMessage();
                msg.obj = json;
                msg.what = 936;
                handler.sendMessage(msg);

            }

        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }

    }

    /**
     * 版本比较
     * 
     */
    private static void handleVersionCompare(String message) {
        // Only JSONException is caught here. A missing or non-numeric versionCode gives "" or bad
        // text to parseInt, and that NumberFormatException, like a failed device lookup, goes up
        // to handleCommand's catch.
        try {
            JSONObject json = new JSONObject(message);
            String deviceId = json.optString("PUID");

            String versionName = json.optString("versionName");
            String versionCode = json.optString("versionCode");
            Device device = DeviceManager.getInstance().getDevice(
                    O2obUserManager.getInstance().getUser().getUsername(), deviceId);
            // A strictly newer code is stored and marked "3"; an equal or older one is marked "10"
            // and nothing is saved. For example, with stored code 12, an incoming "15" stores 15
            // and sends "3", while an incoming "12" sends "10". The status is added to the
            // incoming object, so receivers see its original fields too.
            if (Integer.parseInt(versionCode) > device.getDeviceVersionCode()) {
                device.setDeviceVersionCode(Integer.parseInt(versionCode));
                device.setDeviceVersionName(versionName);
                DeviceManager.getInstance().updateDevice(device);
                json.put("VersionStatus", "3");
            } else {
                json.put("VersionStatus", "10");
            }

            Handler handler = HandlerHolder.getInstance().getHandler();
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.obj = json;
                msg.what = 936;
                handler.sendMessage(msg);
            }

        } catch (JSONException e) {
            Logger.logThrowable(LOG_TAG, e);
        }

    }

    /**
     * Parses CONTENT and forwards the object unchanged as message 937. Malformed JSON is logged
     * and nothing is sent.
     */
    private static void notifyVersionInfo(String message) {
        try {
            JSONObject json = new JSONObject(message);
            Handler handler = HandlerHolder.getInstance().getHandler();

            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.obj = json;
                msg.what = 937;
                handler.sendMessage(msg);

            }

        } catch (JSONException e) {
            Logger.logThrowable(LOG_TAG, e);
        }

    }

    /**
     * Applies a full status snapshot from CONTENT to the stored device: version, permissions,
     * LED6, audio, status light and weight sensor. The parsed snapshot is then sent as message
     * 936.
     */
    private static void handleDeviceStatusSync(String content) {
        try {
            Logger.logError(LOG_TAG, content);

            JSONObject json = new JSONObject(content);

            Handler handler = HandlerHolder.getInstance().getHandler();
            JSONObject feedInfo = json.optJSONObject("VersionInfo");
            String deviceId = json.optString("PUID", null);

            // Defaults differ by field. A missing VersionStatus counts as "0", AudioStatus and
            // Led6Status as 0, while WeightSensor and StatusLed fall back to 1.
            // handleDeviceStatusPush uses 0 for those two.
            String versionStatus = json.optString("VersionStatus", "0");
            int audioStatus = json.optInt("AudioStatus", 0);

            int led6Status = json.optInt("Led6Status", 0);
            int weightSensorStatus = json.optInt("WeightSensor", 1);
            int indicateLightStatus = json.optInt("StatusLed", 1);
            Device device = DeviceManager.getInstance().findDevice(O2obUserManager
                    .getInstance().getUser().getUsername(), deviceId);

            if (feedInfo != null) {
                try {
                    device.setDeviceVersionName(feedInfo.getString("versionName"));
                    int versionCode = Integer.parseInt(feedInfo.getString("versionCode"));
                    device.setDeviceVersionCode(versionCode);
                    // VersionStatus "0" clears the update flag and "4" sets it. Any other value
                    // keeps the stored flag, even though the version name and code were just
                    // replaced.
                    if (versionStatus.equals("0")) {
                        device.setIsNeedUpdateFirmware(false);

                    } else if (versionStatus.equals("4")) {

                        device.setIsNeedUpdateFirmware(true);
                    }
                } catch (JSONException e) {
                    Logger.logThrowable(LOG_TAG, e);
                }
            }

            // getString throws JSONException when DeviceAuthority is absent. That ends the method
            // before the LED, audio, light and sensor fields are stored and before message 936 is
            // sent. The value's text form is parsed again, so an object sent either nested or as a
            // JSON string works.
            if (json.getString("DeviceAuthority") != null) {
                JSONObject deviceAuthority = new JSONObject(json.getString("DeviceAuthority"));
                boolean callPermission = deviceAuthority.getBoolean("CallPermission");
                boolean feedPermission = deviceAuthority.getBoolean("FeedPermission");
                boolean photoPermission = deviceAuthority.getBoolean("PhotoPermission");
                boolean videoPermission = deviceAuthority.getBoolean("VideoPermission");
                boolean openStatus = deviceAuthority.getBoolean("OpenStatus");
                device.setCallPermission(callPermission);
                device.setFeedPermission(feedPermission);
                device.setPhotoPermission(photoPermission);
                device.setVideoPermission(videoPermission);
                device.setOpenStatus(openStatus);

            }

            device.setDeviceLed6Status(led6Status);

            device.setDeviceAudioStatus(audioStatus);

            device.setIndicateLightStatus(indicateLightStatus);

            device.setWeightSensorStatus(weightSensorStatus);
            DeviceManager.getInstance().updateDevice(device);

            // Sent only after updateDevice succeeds, with the whole parsed snapshot, including
            // VersionStatus, as the payload.
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.obj = json;
                msg.what = 936;
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            Logger.logThrowable(LOG_TAG, e);
        }
    }

    /**
     * Stores AudioStatus from CONTENT, or 0 when it is missing. For the current room it sends the
     * update_video_sound_status broadcast, which has no extras, so receivers must read the value
     * from the saved record.
     */
    private static void handleAudioStatusUpdate(String deviceId, String content) {
        Logger.logError(LOG_TAG, content);

        try {
            JSONObject json = new JSONObject(content);
            int audioStatus = json.optInt("AudioStatus", 0);
            Device device = DeviceManager.getInstance().getDevice(O2obUserManager
                    .getInstance().getUser().getUsername(), deviceId);
            if (null != device) {
                device.setDeviceAudioStatus(audioStatus);

                DeviceManager.getInstance().updateDevice(device);

                if (deviceId.equals(AppConfig.getInstance().getRoomId())) {

                    Intent i = new Intent("com.galberex.hp.action.update_video_sound_status");
                    O2obApplication.getInstance().sendBroadcast(i);

                    DeviceManager.getInstance().updateDevice(device);

                }
            }

        } catch (JSONException e) {
            Logger.logThrowable(LOG_TAG, e);
        }

    }

    /**
     * Records the phone's current wall-clock time as the AppConfig start time when the device
     * sends type 68. The device id is not used.
     */
    private static void handleTimeSync(String deviceId) {
        AppConfig.getInstance().setStartTime(System.currentTimeMillis());
    }

    /**
     * Forwards the raw CONTENT as message 901. There is no try block, so any exception here is
     * caught by handleCommand.
     */
    private static void notifyEvent901(String content) {
        Handler handler = HandlerHolder.getInstance().getHandler();
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.obj = content;
            msg.what = 901;
            handler.sendMessage(msg);
        }
    }

    /**
     * Rebroadcasts the room information text in the roomInfo extra of the video_join_room action.
     */
    private static void broadcastVideoJoinRoom(String content) {
        Intent i = new Intent("com.galberex.hp.action.video_join_room");
        i.putExtra("roomInfo", content.toString());
        O2obApplication.getInstance().sendBroadcast(i);
    }

    /**
     * Sends the video_room_full broadcast with no extras.
     */
    private static void broadcastVideoRoomFull() {
        Intent i = new Intent("com.galberex.hp.action.video_room_full");
        O2obApplication.getInstance().sendBroadcast(i);
    }

    /**
     * Handles a feed command result, but only for the device that is the current room and only
     * while a handler is registered. Otherwise the result is dropped without a toast.
     */
    private static void handleFeedResult(String user, String deviceId, int result, String content) {
        try {
            Device device = DeviceManager.getInstance().getDevice(user.replace("\\40", "@"),
                    deviceId);
            if (null != device) {
                if (device.getDeviceId().equals(
                        AppConfig.getInstance()
                                .getRoomId())) {

                    Handler handler = HandlerHolder.getInstance().getHandler();
                    if (handler != null) {
                        if (result == 0) {
                            // 0表示投喂成功
                            JSONObject json = new JSONObject(content);

                            // When overfeed is 0, the data array is saved as feed history,
                            // feedInfo updates the feeding state, and a success toast is shown.
                            // Any other overfeed value only sends empty message 950 and saves
                            // nothing.
                            int overfeed = json.optInt("overfeed", 0);
                            if (overfeed == 0) {
                                JSONArray queue = json.optJSONArray("data");
                                JSONObject feedInfo = json
                                        .optJSONObject("feedInfo");
                                FeedingManager.saveFeedHistory(queue, deviceId);
                                FeedingManager.updateFeedingInfo(deviceId,
                                        feedInfo);
                                ToastUtils.showToast(O2obApplication.getInstance()
                                        .getResources()
                                        .getString(R.string.feed_success));
                            } else {
                                handler.sendEmptyMessage(950);
                            }

                        } else {
                            // 非0表示投喂失败,弹出投喂失败的提示
                            ToastUtils.showToast(O2obApplication.getInstance()
                                    .getResources()
                                    .getString(R.string.feed_fault));
                        }

                    }

                }
            }

        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }

    }

    // 构建命令的 JSON 字符串
    public static String buildCommand(byte type, Object content) {

        // Builds the outgoing command JSON with the same three keys handleCommand reads. If a put
        // fails, the error is logged and the object is returned with whatever keys were already
        // set.
        JSONObject json = new JSONObject();
        try {
            // The byte widens to int here, so COMMAND_TYPE is written as a JSON number. For
            // example, type 58 gives "COMMAND_TYPE":58.
            json.put("COMMAND_TYPE", type);
            // The CUID uses the same "@" to \40 escaping that the feed and status handlers undo.
            json.put("CUID", O2obLoginManager.getCurrentUsername().replace("@", "\\40"));
            json.put("CONTENT", content);

        } catch (Exception e) {
            Logger.logThrowable(LOG_TAG, e);
        }

        return json.toString();

    }

    /**
     * 设备状态信息推送
     * 
     * @param deviceId 设备的PUID
     * @param deviceStatusData 设备状态数据
     * */
    private static void handleDeviceStatusPush(String username, String deviceId,
            String deviceStatusData) {

        // Stores WeightSensor, StatusLed and LeftFood from the pushed data, with 0 for each
        // missing key. It then sends message 1005 with no payload, whether or not the device is
        // the current room. The CUID is unescaped the same way as in handleFeedResult.
        try {
            JSONObject json = new JSONObject(deviceStatusData);

            int weightSensor = json.optInt("WeightSensor", 0);
            int indicateLightStatus = json.optInt("StatusLed", 0);
            int leftFood = json.optInt("LeftFood", 0);
            Device device = DeviceManager.getInstance().getDevice(username.replace("\\40", "@"),
                    deviceId);
            device.setIndicateLightStatus(indicateLightStatus);
            device.setWeightSensorStatus(weightSensor);
            device.setLeftFood(leftFood);
            DeviceManager.getInstance().updateDevice(device);
            if (deviceId.equals(AppConfig.getInstance().getRoomId())) {
                DeviceManager.getInstance().updateDevice(device);
            }
            // With no handler the method returns after saving, so the stored record is still
            // updated.
            Handler handler = HandlerHolder.getInstance().getHandler();
            if (handler == null) {
                return;
            }
            Message msg = handler.obtainMessage();
            msg.what = 1005;
            handler.sendMessage(msg);

        } catch (JSONException e) {
            Logger.logThrowable(LOG_TAG, e);
        }

    }

    /**
     * Extracts the result string from CONTENT, or "" when it is missing, and sends it as the
     * payload of message 1004.
     */
    private static void notifyResult(String deviceStatusData) {

        try {
            JSONObject json = new JSONObject(deviceStatusData);
            String result = json.optString("result");

            Handler handler = HandlerHolder.getInstance().getHandler();

            if (handler != null) {

                Message message = handler.obtainMessage();
                message.what = 1004;
                message.obj = result;
                handler.sendMessage(message);

            }
        } catch (JSONException e) {
            Logger.logThrowable(LOG_TAG, e);

        }
    }

    /**
     * Same as notifyResult, but takes the value field and sends it as message 1002.
     */
    private static void notifyValue(String deviceStatusData) {

        try {
            JSONObject json = new JSONObject(deviceStatusData);
            String value = json.optString("value");

            Handler handler = HandlerHolder.getInstance().getHandler();

            if (handler != null) {

                Message message = handler.obtainMessage();
                message.what = 1002;
                message.obj = value;
                handler.sendMessage(message);

            }
        } catch (JSONException e) {
            Logger.logThrowable(LOG_TAG, e);

        }
    }

    /**
     * Same as notifyValue, but sends message 1003.
     */
    private static void notifyStatus(String deviceStatusData) {

        try {
            JSONObject json = new JSONObject(deviceStatusData);
            String value = json.optString("value");

            Handler handler = HandlerHolder.getInstance().getHandler();

            if (handler != null) {

                Message message = handler.obtainMessage();
                message.what = 1003;
                message.obj = value;
                handler.sendMessage(message);

            }
        } catch (JSONException e) {
            Logger.logThrowable(LOG_TAG, e);

        }
    }

    /** 设备端状态信息推送 */
    private static void handleWeightSensorUpdate(String user, String deviceId,
            String leftFoodApproximate) {
        // The parameter holds the full status JSON. Missing StatusLed, WeightSensor or LeftFood
        // read as 0. After the record is saved, the update_weight_sensor_status broadcast carries
        // all three values as int extras, whether or not the device is the current room.
        try {
            JSONObject json = new JSONObject(leftFoodApproximate);
            int indicateLightStatus = json.optInt("StatusLed");
            int weightSensor = json.optInt("WeightSensor");
            int leftFood = json.optInt("LeftFood");
            Device device = DeviceManager.getInstance().getDevice(user.replace("\\40", "@"),
                    deviceId);
            device.setIndicateLightStatus(indicateLightStatus);
            device.setWeightSensorStatus(weightSensor);
            device.setLeftFood(leftFood);
            DeviceManager.getInstance().updateDevice(device);
            if (deviceId.equals(AppConfig.getInstance().getRoomId())) {
                DeviceManager.getInstance().updateDevice(device);
            }
            Intent i = new Intent("com.galberex.hp.action.update_weight_sensor_status");
            i.putExtra("indicateLightStatus", indicateLightStatus);
            i.putExtra("weightSensorStatus", weightSensor);
            i.putExtra("LeftFood", leftFood);
            O2obApplication.getInstance().sendBroadcast(i);
        } catch (JSONException e) {
            Logger.logThrowable(LOG_TAG, e);
        }
    }

    /** 设备端状态灯状态推送 */
    private static void handleStatusLedUpdate(String user, String deviceId, String content) {
        // The update_status_led_status broadcast goes out before the device lookup, so listeners
        // get the new StatusLed value, or 0 when it is missing, even if the lookup or save that
        // follows fails.
        try {
            JSONObject json = new JSONObject(content);
            int indicateLightStatus = json.optInt("StatusLed");
            Intent i = new Intent("com.galberex.hp.action.update_status_led_status");
            i.putExtra("indicateLightStatus", indicateLightStatus);
            O2obApplication.getInstance().sendBroadcast(i);

            Device device = DeviceManager.getInstance().getDevice(user.replace("\\40", "@"),
                    deviceId);

            device.setIndicateLightStatus(indicateLightStatus);
            DeviceManager.getInstance().updateDevice(device);
            if (deviceId.equals(AppConfig.getInstance().getRoomId())) {

                DeviceManager.getInstance().updateDevice(device);
            }
        } catch (JSONException e) {
            Logger.logThrowable(LOG_TAG, e);
        }
    }

    /** 重启 */
    private static void handleRebootResult(String deviceId, int result) {
        // Sends the update_reboot_device_view broadcast before checking the result, so the view is
        // refreshed on success and failure alike.
        Intent i = new Intent("com.galberex.hp.action.update_reboot_device_view");
        O2obApplication.getInstance().sendBroadcast(i);

        String username = O2obUserManager.getInstance().getUser().getUsername();
        String deviceNickName = DeviceManager.getInstance()
                .getDeviceName(username, deviceId);

        if (result == 0) {
            // If getDeviceName returns null, the toast shows "null" between the quotes, since
            // string concatenation renders null that way.
            ToastUtils.showToast("\"" + deviceNickName + "\""
                    + O2obApplication.getInstance().getResources().getString(R.string.restart_success));
        } else {

            ToastUtils.showToast("\"" + deviceNickName + "\""
                    + O2obApplication.getInstance().getResources().getString(R.string.restart_failed));
        }
        // Clears the rebooting flag only after the toast, then cancels the reboot timeout through
        // AccountManager. A failed lookup here throws to handleCommand before either step runs.
        Device device = DeviceManager.getInstance().findDevice(username, deviceId);
        device.setIsRebootingDevice(false);
        DeviceManager.getInstance().updateDevice(device);

        AccountManager.getInstance().cancelRebootTimeout();
    }

    /** 打开称重传感器 */
    private static void handleSensorOpenResult(int result) {
        // A result of 0 sends message 1000 with no payload. Failure shows a short toast built
        // directly with Toast and the application context, not through ToastUtils.
        if (result == 0) {
            Handler handler = HandlerHolder.getInstance().getHandler();
            if (handler != null) {

                Message message = handler.obtainMessage();
                message.what = 1000;
                handler.sendMessage(message);

            }
        } else {

            Toast.makeText(O2obApplication.getInstance(), "称重传感器打开失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** 关闭称重传感器 */
    private static void handleSensorCloseResult(int result) {
        // Same as handleSensorOpenResult, using message 1001 and the close-failure text.
        if (result == 0) {
            Handler handler = HandlerHolder.getInstance().getHandler();
            if (handler != null) {

                Message message = handler.obtainMessage();
                message.what = 1001;
                handler.sendMessage(message);

            }

        } else {

            Toast.makeText(O2obApplication.getInstance(), "称重传感器关闭失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** 设备状态更新 */
    private static void handleDeviceStatusUpdate(String user, String deviceId,
            String deviceStatusData, int result) {
        // Only commands for the current room device have any effect. A result of 0 stores the
        // three status fields and sends message 1006 with arg1 0. A result of -1 only sends 1006
        // with arg1 -1. Any other result, such as 2, does nothing.
        Handler handler = HandlerHolder.getInstance().getHandler();

        if (result == 0) {

            if (deviceId.equals(AppConfig.getInstance().getRoomId())) {
                try {
                    JSONObject json = new JSONObject(deviceStatusData);
                    int weightSensorStatus = json.optInt("WeightSensor", 0);
                    int indicateLightStatus = json.optInt(
                            "StatusLed", 0);
                    int leftFood = json.optInt("LeftFood", 0);
                    Device device = DeviceManager.getInstance().getDevice(user.replace("\\40", "@"),
                            deviceId);
                    device.setIndicateLightStatus(indicateLightStatus);
                    device.setWeightSensorStatus(weightSensorStatus);
                    device.setLeftFood(leftFood);

                    DeviceManager.getInstance().updateDevice(device);

                    if (deviceId.equals(AppConfig.getInstance().getRoomId())) {

                        DeviceManager.getInstance().updateDevice(device);

                    }
                } catch (Exception e) {
                    Logger.logThrowable(LOG_TAG, e);
                }

                // Runs even if parsing or saving above threw, because that exception is caught
                // inside, so the UI still gets a success signal.
                if (handler != null) {

                    final Message message = handler.obtainMessage();
                    message.what = 1006;
                    message.arg1 = 0;
                    handler.sendMessage(message);
                }
            }

        } else if (result == -1) {
            if (deviceId.equals(AppConfig.getInstance().getRoomId())) {
                if (handler != null) {

                    final Message message = handler.obtainMessage();
                    message.what = 1006;
                    message.arg1 = -1;
                    handler.sendMessage(message);
                }
            }
        }

    }

    /** 发送消息 */
    public static void sendChatMessage(final String jid, final String message) {
        // Each call starts a new thread for the XMPP send, so callers on the main thread do not
        // run network I/O. The caller gets no result; failures are only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    XmppConnecManager.getInstance().getConnection().getChatManager()
                            .createChat(jid, null).sendMessage(message);
                    // The message is logged as JSON only after sendMessage returns without an
                    // exception.
                    getLogger().json(message);
                } catch (Exception e) {

                    getLogger().e(e, "");

                }
            }
        }).start();

    }

    /**
     * Returns the orhanobut logger with the one-time tag "XMPP" and a method count of 0, so
     * entries carry no call-stack lines.
     */
    private static Printer getLogger() {
        return com.orhanobut.logger.Logger.t("XMPP", 0);
    }

}
