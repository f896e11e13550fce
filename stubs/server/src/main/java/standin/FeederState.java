package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the app's feeder devices, not the real one: what one feeder remembers (plans, feed
 * history, food left, sound, lights, sensors, clock, sharing, firmware), changed only by the
 * commands it gets, and the JSON shapes the app reads from it.
 */
class FeederState {
    static final int GRAMS_PER_PORTION = 25;
    /** A feed that is not forced is refused as an over-feed once the day's total would pass this. */
    static final int DAILY_LIMIT_GRAMS = 200;
    /** Below this the users get a foodSurplusLow message. */
    static final int LOW_FOOD_GRAMS = 200;

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter HOUR_MINUTE = DateTimeFormatter.ofPattern("HH:mm");

    static class Plan {
        String planId;
        String time;
        int num;
        int isOpened;
        long deviceIdentifer;
        String lastRunDay = "";
    }

    final String id;
    String deviceName;
    final String serialNumber;
    final String macAddress;
    final String ipAddress;
    final String deviceModel = "HP-F1";

    int versionCode = 14;
    String versionName = "1.0.14";
    int availableVersionCode = 15;
    String availableVersionName = "1.0.15";
    boolean needFirmwareUpdate = false;
    /** "1" or "2" while an update runs, null otherwise. */
    String updateStatus = null;
    boolean downloadFailed = false;
    boolean downloadFailedOnce = false;

    int volume = 5;
    int audioType = 1;
    String audioFileName = null;
    int audioStatus = 1;
    int led6Status = 0;

    int weightSensor = 1;
    int statusLed = 1;
    boolean calibrated = true;
    int foodLeft = 1500;
    final int tare = 315;
    boolean sensorOpen = false;
    boolean tareRead = false;

    String timeZone = "Asia/Shanghai";
    int autoTime = 1;
    long clockOffset = 0;

    final List<Plan> plans = new ArrayList<>();
    /** Day (yyyyMMdd, device time) to {feeds, grams}. */
    final TreeMap<String, int[]> history = new TreeMap<>();
    long lastFeedTime = 0;
    int lastFeedAmount = 0;

    String sharingPassword = "";
    /** Lower-case user name to the account as the app sent it (command 38). */
    final Map<String, JsonObject> sharedAccounts = new LinkedHashMap<>();

    String videoUser = null;
    String roomId = null;
    long videoBeat = 0;
    int roomCount = 0;
    boolean rebooting = false;

    FeederState(String id) {
        this.id = id;
        this.deviceName = id;
        int hash = Math.abs(id.hashCode());
        this.serialNumber = "SN" + id.toUpperCase();
        this.macAddress = String.format("02:48:50:%02x:%02x:%02x", (hash >> 16) & 0xff, (hash >> 8) & 0xff, hash & 0xff);
        this.ipAddress = "192.168.1." + (10 + hash % 200);
        addPlan("p1" + id, "08:00", 2, 1, 0);
        addPlan("p2" + id, "18:00", 2, 1, 0);
        seedHistory();
    }

    Plan addPlan(String planId, String time, int num, int isOpened, long deviceIdentifer) {
        Plan plan = new Plan();
        plan.planId = planId;
        plan.time = time;
        plan.num = num;
        plan.isOpened = isOpened;
        plan.deviceIdentifer = deviceIdentifer;
        plans.add(plan);
        return plan;
    }

    Plan findPlan(String planId) {
        for (Plan plan : plans) {
            if (plan.planId.equals(planId)) {
                return plan;
            }
        }
        return null;
    }

    /** The last month as the seeded plans would have fed it, up to now. */
    private void seedHistory() {
        ZonedDateTime now = now();
        for (int back = 29; back >= 0; back--) {
            LocalDate day = now.toLocalDate().minusDays(back);
            for (Plan plan : plans) {
                ZonedDateTime at = day.atTime(LocalTime.parse(plan.time)).atZone(zone());
                if (!at.isAfter(now)) {
                    int grams = plan.num * GRAMS_PER_PORTION;
                    int[] entry = history.computeIfAbsent(day.format(DAY), k -> new int[2]);
                    entry[0]++;
                    entry[1] += grams;
                    if (at.toInstant().toEpochMilli() > lastFeedTime) {
                        lastFeedTime = at.toInstant().toEpochMilli();
                        lastFeedAmount = grams;
                    }
                }
            }
        }
    }

    ZoneId zone() {
        return ZoneId.of(timeZone);
    }

    long nowMillis() {
        return System.currentTimeMillis() + clockOffset;
    }

    ZonedDateTime now() {
        return Instant.ofEpochMilli(nowMillis()).atZone(zone());
    }

    String today() {
        return now().format(DAY);
    }

    int todayGrams() {
        int[] entry = history.get(today());
        return entry == null ? 0 : entry[1];
    }

    int leftFoodReading() {
        return calibrated ? foodLeft : -1;
    }

    /** Drops the portions; false when the hopper holds less than that. */
    boolean feed(int portions) {
        int grams = portions * GRAMS_PER_PORTION;
        if (foodLeft < grams) {
            return false;
        }
        foodLeft -= grams;
        int[] entry = history.computeIfAbsent(today(), k -> new int[2]);
        entry[0]++;
        entry[1] += grams;
        lastFeedTime = nowMillis();
        lastFeedAmount = grams;
        return true;
    }

    /** Opened plans whose time is this minute of the device clock and that did not run today. */
    List<Plan> duePlans() {
        List<Plan> due = new ArrayList<>();
        ZonedDateTime now = now();
        String minute = now.format(HOUR_MINUTE);
        String day = now.format(DAY);
        for (Plan plan : plans) {
            if (plan.isOpened == 1 && plan.time.equals(minute) && !day.equals(plan.lastRunDay)) {
                plan.lastRunDay = day;
                due.add(plan);
            }
        }
        return due;
    }

    /** The next opened plan after now, or null. */
    private Object[] nextFeed() {
        ZonedDateTime now = now();
        ZonedDateTime best = null;
        int grams = 0;
        for (Plan plan : plans) {
            if (plan.isOpened != 1) {
                continue;
            }
            ZonedDateTime at = now.toLocalDate().atTime(LocalTime.parse(plan.time)).atZone(zone());
            if (!at.isAfter(now)) {
                at = at.plusDays(1);
            }
            if (best == null || at.isBefore(best)) {
                best = at;
                grams = plan.num * GRAMS_PER_PORTION;
            }
        }
        return best == null ? null : new Object[]{best.toInstant().toEpochMilli(), grams};
    }

    JsonObject lastFeedJson() {
        JsonObject last = new JsonObject();
        if (lastFeedTime > 0) {
            last.addProperty("feedDate", String.valueOf(lastFeedTime));
        }
        last.addProperty("feedAmount", lastFeedAmount);
        return last;
    }

    JsonObject nextFeedJson() {
        JsonObject next = new JsonObject();
        Object[] feed = nextFeed();
        if (feed != null) {
            next.addProperty("feedDate", String.valueOf(feed[0]));
            next.addProperty("feedAmount", (Integer) feed[1]);
        } else {
            next.addProperty("feedAmount", 0);
        }
        next.addProperty("timeZone", timeZone);
        return next;
    }

    /** Content of 53, 61 and 63. */
    JsonObject planResultJson() {
        JsonObject content = new JsonObject();
        content.add("lastFeedTime", lastFeedJson());
        content.add("nextFeedTime", nextFeedJson());
        JsonArray all = new JsonArray();
        for (Plan plan : plans) {
            JsonObject item = new JsonObject();
            item.addProperty("deviceId", id);
            item.addProperty("planId", plan.planId);
            item.addProperty("feedTime", plan.time);
            item.addProperty("feedScore", plan.num);
            item.addProperty("planStatus", plan.isOpened);
            all.add(item);
        }
        content.add("allFeedPlan", all);
        return content;
    }

    /** The last month of feeding, oldest day first, today last. */
    JsonArray historyJson() {
        String from = now().toLocalDate().minusDays(29).format(DAY);
        JsonArray data = new JsonArray();
        for (Map.Entry<String, int[]> entry : history.tailMap(from, true).entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("feedTimes", entry.getValue()[0]);
            item.addProperty("feedAmount", entry.getValue()[1]);
            item.addProperty("feedDate", entry.getKey());
            data.add(item);
        }
        return data;
    }

    /** Content of 58 after a feed of the given portions (status 0 done, 1 failed). */
    JsonObject feedResultJson(int portions, int status) {
        JsonObject content = new JsonObject();
        content.addProperty("overfeed", 0);
        content.add("data", historyJson());
        JsonObject feedInfo = new JsonObject();
        feedInfo.add("lastFeedTime", lastFeedJson());
        feedInfo.add("nextFeedTime", nextFeedJson());
        JsonObject thisTime = new JsonObject();
        thisTime.addProperty("feedNum", portions);
        thisTime.addProperty("status", status);
        thisTime.addProperty("remainingFodder", leftFoodReading());
        feedInfo.add("thisTimeFeeding", thisTime);
        content.add("feedInfo", feedInfo);
        return content;
    }

    JsonObject sensorsJson() {
        JsonObject content = new JsonObject();
        content.addProperty("WeightSensor", weightSensor);
        content.addProperty("StatusLed", statusLed);
        content.addProperty("LeftFood", leftFoodReading());
        return content;
    }

    JsonObject timeJson() {
        JsonObject content = new JsonObject();
        content.addProperty("city", timeZone);
        content.addProperty("time", nowMillis());
        content.addProperty("status", autoTime);
        return content;
    }

    /** Sets the device clock from "Y-M-D-h-m" in the device's zone. */
    void setClock(String newTime) {
        String[] parts = newTime.split("-");
        LocalDateTime at = LocalDateTime.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
        clockOffset = at.atZone(zone()).toInstant().toEpochMilli() - System.currentTimeMillis();
        autoTime = 0;
    }

    JsonObject versionJson(String code, String name) {
        JsonObject version = new JsonObject();
        version.addProperty("versionName", name);
        version.addProperty("versionCode", code);
        return version;
    }

    /** The permissions of a shared account, or all of them for the device's own users. */
    JsonObject authorityFor(String username) {
        JsonObject account = sharedAccounts.get(username.toLowerCase());
        JsonObject authority = new JsonObject();
        for (String key : new String[]{"OpenStatus", "PhotoPermission", "CallPermission", "FeedPermission", "VideoPermission"}) {
            authority.addProperty(key, account == null || (account.has(key) && account.get(key).getAsBoolean()));
        }
        return authority;
    }

    /** Content of 72. */
    JsonObject statusJson(String username) {
        JsonObject content = new JsonObject();
        content.addProperty("PUID", id);
        content.add("VersionInfo", versionJson(String.valueOf(versionCode), versionName));
        String status = "0";
        if (updateStatus != null) {
            status = updateStatus;
        } else if (needFirmwareUpdate || availableVersionCode > versionCode) {
            status = "4";
        }
        content.addProperty("VersionStatus", status);
        content.addProperty("AudioStatus", audioStatus);
        content.addProperty("Led6Status", led6Status);
        content.addProperty("WeightSensor", weightSensor);
        content.addProperty("StatusLed", statusLed);
        content.add("DeviceAuthority", authorityFor(username));
        return content;
    }

    /** Content of 82. */
    JsonArray sharedAccountsJson() {
        JsonArray list = new JsonArray();
        for (JsonObject account : sharedAccounts.values()) {
            JsonObject item = new JsonObject();
            item.addProperty("username", account.get("username").getAsString().replace("@", "\\40"));
            item.addProperty("cuNickname", account.has("sharerNickname") ? account.get("sharerNickname").getAsString() : "");
            for (String key : new String[]{"OpenStatus", "PhotoPermission", "CallPermission", "FeedPermission", "VideoPermission"}) {
                item.addProperty(key, account.has(key) && account.get(key).getAsBoolean());
            }
            list.add(item);
        }
        return list;
    }

    /** What Devices.info hands to the HTTP stand-in. */
    Map<String, Object> info() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("deviceId", id);
        info.put("deviceName", deviceName);
        info.put("lastFeedTime", lastFeedTime > 0 ? String.valueOf(lastFeedTime) : "");
        info.put("lastFeedAmount", lastFeedAmount);
        Object[] next = nextFeed();
        info.put("nextFeedTime", next != null ? String.valueOf(next[0]) : "");
        info.put("nextFeedAmount", next != null ? next[1] : 0);
        info.put("volume", volume);
        info.put("audioType", audioType);
        info.put("audioFileName", audioFileName);
        info.put("deviceModel", deviceModel);
        info.put("ipAddress", ipAddress);
        info.put("serialNumber", serialNumber);
        info.put("macAddress", macAddress);
        info.put("sysVersion", versionCode);
        info.put("versionName", versionName);
        info.put("availableVersionCode", availableVersionCode);
        info.put("availableVersionName", availableVersionName);
        info.put("firmwareStatus", needFirmwareUpdate ? "1" : "0");
        info.put("firmwareVersion", versionName);
        info.put("timezone", timeZone);
        info.put("leftFood", leftFoodReading());
        List<Map<String, Object>> planList = new ArrayList<>();
        for (Plan plan : plans) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("planId", plan.planId);
            item.put("feedTime", plan.time);
            item.put("planStatus", plan.isOpened);
            item.put("feedScore", plan.num);
            item.put("deviceIdentifer", plan.deviceIdentifer);
            planList.add(item);
        }
        info.put("feedPlans", planList);
        List<Map<String, Object>> records = new ArrayList<>();
        String from = now().toLocalDate().minusDays(29).format(DAY);
        for (Map.Entry<String, int[]> entry : history.tailMap(from, true).entrySet()) {
            Map<String, Object> item = new HashMap<>();
            item.put("feedTimes", entry.getValue()[0]);
            item.put("feedAmount", entry.getValue()[1]);
            item.put("feedDate", entry.getKey());
            records.add(item);
        }
        info.put("feedRecordsPreviousOneMonth", records);
        List<Map<String, Object>> shared = new ArrayList<>();
        for (JsonObject account : sharedAccounts.values()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("username", account.get("username").getAsString());
            item.put("sharer", account.has("sharer") ? account.get("sharer").getAsString() : "");
            for (String key : new String[]{"OpenStatus", "PhotoPermission", "CallPermission", "FeedPermission", "VideoPermission"}) {
                item.put(key, account.has(key) && account.get(key).getAsBoolean());
            }
            shared.add(item);
        }
        info.put("sharedAccounts", shared);
        return info;
    }
}
