package standin;

import java.util.Map;

/**
 * Stand-in for the app's server side, not the real one: what the HTTP plugins stand-in asks of the
 * feeders (standin.FeederFleet implements it).
 *
 * info(deviceId) feeds device?method=loadDeviceInfo (read by RoomActivity.updateDeviceInfo,
 * FeedingManager.saveFeedHistory) and the device rows of user?method=syncData
 * (OpenFireManager.syncUserData). It returns null for a device the fleet does not run, else one
 * flat map, whose entries other than the two lists become the reply's "device" object:
 * <ul>
 * <li>"lastFeedTime", "nextFeedTime" (epoch ms as a String, "" when none), "lastFeedAmount",
 * "nextFeedAmount" (Integer, 25 per portion), "volume", "audioType" (Integer), "deviceModel",
 * "ipAddress", "serialNumber", "macAddress" (String), "sysVersion" (Integer, the firmware version
 * code), "firmwareStatus" ("1" when a firmware update waits, else "0"), "timezone" (a TimeZone id
 * such as "Asia/Shanghai"), "firmwareVersion" (String); other entries are passed on unread;</li>
 * <li>"feedPlans": List of Map with "planId" (String), "feedTime" ("HH:mm"), "planStatus" (Integer,
 * 1 on), "feedScore" (Integer, portions); the HTTP side sets "deviceIdentifer";</li>
 * <li>"feedRecordsPreviousOneMonth": List of Map with "feedTimes", "feedAmount" (Integer) and
 * "feedDate" ("yyyyMMdd"), one per day of the last month that had feeds.</li>
 * </ul>
 *
 * The feeders may call the HTTP store directly, in the same process:
 * <ul>
 * <li>HttpPlugins.addMessage(username, fromDeviceId, type, content): a pushed message for
 * pushmessage?method=load. type is one the app lists (feedPet, versionUpdate,
 * versionUpdateFailure, otaUpdate, otaUpdateSuccess, otaUpdateFailure, foodSurplusLow,
 * sharingDevice, properFeeding, ...); content holds "msg", "deviceName", "versionName",
 * "cuNickname" as the type needs (a sharing invitation: type "sharingDevice", cuNickname = the
 * sharer's nickname, see HttpPlugins.nickname(username)).</li>
 * <li>HttpPlugins.bindDevice(username, deviceId) / unbindDevice(username, deviceId): the user sees
 * (or no longer sees) the device in syncData, as a shared, non-admin user.</li>
 * </ul>
 */
public interface Devices {

    boolean isOnline(String deviceId);

    Map<String, Object> info(String deviceId);

    /** Brings one more feeder online (a test's own feeder, asked for at /standin/feeder). */
    void add(String deviceId) throws Exception;

    /** Subscribes a user and a feeder to each other (roster "both"), as pairing leaves them. */
    void befriend(String deviceId, String username) throws Exception;

    /** Sets a feeder's installed firmware version code. */
    void firmware(String deviceId, int versionCode);

    /** Puts a feeder in pairing mode in place of the last one (asked for at /standin/pairing); returns its QR text. */
    String pair(String deviceId) throws Exception;
}
