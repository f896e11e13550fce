/*
 * Parses each chat body as JSON and reads COMMAND_TYPE, CUID and CONTENT, where CONTENT may be an
 * object or a string holding JSON. It then runs dispatch while holding the FeederState lock, so a
 * command's state changes and its replies never interleave with a plan run. Unreadable JSON, a
 * missing COMMAND_TYPE or an unknown type gets no reply at all. A RuntimeException inside a
 * command is only logged, and whatever the command had already changed stays changed. Commands
 * that alter shared settings (plans, volume, audio, LEDs) answer through replyAll, and most others
 * answer the sender alone. Delayed steps such as download, install, reboot and share invitations
 * run on the feeder's timer and take the state lock again themselves.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app's feeder devices, not the real one: answers each command the app sends
 * (COMMAND_TYPE n) with the reply type the app handles, computed from the feeder's state.
 */
class FeederCommands {
    private static final long VIDEO_IDLE_MILLIS = 60000;
    private static final DateTimeFormatter PLAN_TIME = DateTimeFormatter.ofPattern("H:mm");
    private static final DateTimeFormatter PLAN_TIME_OUT = DateTimeFormatter.ofPattern("HH:mm");

    private final Feeder feeder;
    private final FeederState state;

    FeederCommands(Feeder feeder, FeederState state) {
        this.feeder = feeder;
        this.state = state;
    }

    void handle(String from, String body) {
        JsonObject command;
        try {
            command = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        if (!command.has("COMMAND_TYPE")) {
            return;
        }
        int type = command.get("COMMAND_TYPE").getAsInt();
        String cuid = command.has("CUID") ? command.get("CUID").getAsString() : "";
        String user = cuid.replace("\\40", "@");
        JsonObject c = contentOf(command.get("CONTENT"));
        synchronized (state) {
            try {
                dispatch(from, type, cuid, user, c);
            } catch (RuntimeException e) {
                System.err.println("feeder " + state.id + ": command " + type + " failed: " + e);
            }
        }
    }

    /** CONTENT may be an object, a string holding JSON, "" or absent. */
    private static JsonObject contentOf(JsonElement content) {
        if (content == null || content.isJsonNull()) {
            return new JsonObject();
        }
        if (content.isJsonObject()) {
            return content.getAsJsonObject();
        }
        if (content.isJsonPrimitive()) {
            try {
                JsonElement parsed = JsonParser.parseString(content.getAsString());
                if (parsed.isJsonObject()) {
                    return parsed.getAsJsonObject();
                }
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }
        return new JsonObject();
    }

    private static String text(JsonObject c, String key) {
        return c.has(key) && !c.get(key).isJsonNull() ? c.get(key).getAsString() : null;
    }

    private static int number(JsonObject c, String key, int fallback) {
        String value = text(c, key);
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static JsonObject object(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Number) {
            o.addProperty(key, (Number) value);
        } else {
            o.addProperty(key, String.valueOf(value));
        }
        return o;
    }

    private void dispatch(String from, int type, String cuid, String user, JsonObject c) {
        switch (type) {
            case -10:
                state.sensorOpen = true;
                state.tareRead = false;
                feeder.reply(from, -11, cuid, 0, "");
                break;
            case -12:
                feeder.reply(from, -13, cuid, state.sensorOpen ? 0 : -1, "");
                state.sensorOpen = false;
                break;
            case -14:
                if (state.sensorOpen) {
                    state.tareRead = true;
                    feeder.reply(from, -15, cuid, 0, object("value", state.tare));
                } else {
                    feeder.reply(from, -15, cuid, -1, new JsonObject());
                }
                break;
            case -16:
                if (state.sensorOpen) {
                    int value = state.calibrated ? state.foodLeft : state.foodLeft + state.tare;
                    feeder.reply(from, -17, cuid, 0, object("value", value));
                } else {
                    feeder.reply(from, -17, cuid, -1, new JsonObject());
                }
                break;
            case -18:
                if (state.sensorOpen && state.tareRead) {
                    state.calibrated = true;
                    feeder.reply(from, -19, cuid, 0, object("result", "success"));
                } else {
                    feeder.reply(from, -19, cuid, -1, object("result", "fail"));
                }
                break;
            case -20:
                state.calibrated = false;
                feeder.reply(from, -21, cuid, 0, "");
                break;
            case 9:
                state.weightSensor = number(c, "status", state.weightSensor);
                feeder.reply(from, 96, cuid, 0, state.sensorsJson());
                break;
            case 12:
                state.statusLed = number(c, "status", state.statusLed);
                feeder.reply(from, 95, cuid, 0, object("StatusLed", state.statusLed));
                break;
            case 50:
                feeder.reply(from, 97, cuid, 0, state.sensorsJson());
                break;
            case 51:
                if (state.weightSensor == 1) {
                    state.calibrated = true;
                    feeder.reply(from, 98, cuid, 0, state.sensorsJson());
                } else {
                    feeder.reply(from, 98, cuid, -1, state.sensorsJson());
                }
                break;
            case 10:
            case 18:
                feed(from, cuid, number(c, "forceFeeding", 1));
                break;
            case 13:
                updatePlan(from, cuid, c.has("PlanDesc") ? c.getAsJsonObject("PlanDesc") : new JsonObject());
                break;
            case 23:
                addPlan(from, cuid, c.has("PlanDesc") ? c.getAsJsonObject("PlanDesc") : new JsonObject());
                break;
            case 24:
                replacePlans(from, cuid, c);
                break;
            case 25:
                FeederState.Plan plan = state.findPlan(String.valueOf(text(c, "planId")));
                if (plan != null) {
                    state.plans.remove(plan);
                    feeder.replyAll(from, 63, cuid, 0, state.planResultJson());
                } else {
                    feeder.reply(from, 63, cuid, -1, state.planResultJson());
                }
                break;
            case 16:
                state.volume = number(c, "volume", state.volume);
                feeder.replyAll(from, 56, cuid, 0, object("deviceVolume", state.volume));
                break;
            case 26:
                int audioType = number(c, "audioType", state.audioType);
                if (audioType == 3 && text(c, "audioFileName") == null) {
                    feeder.reply(from, 64, cuid, -1, object("audioType", state.audioType));
                } else {
                    state.audioType = audioType;
                    state.audioFileName = audioType == 3 ? text(c, "audioFileName") : null;
                    feeder.replyAll(from, 64, cuid, 0, object("audioType", state.audioType));
                }
                break;
            case 27:
                feeder.reply(from, 65, cuid, number(c, "statusCode", -1) == 0 ? 0 : -1, "");
                break;
            case 19:
                startVideo(from, cuid, user);
                break;
            case 22:
                if (user.equalsIgnoreCase(String.valueOf(state.videoUser))) {
                    state.videoUser = null;
                    state.roomId = null;
                }
                break;
            case 29:
                if (user.equalsIgnoreCase(String.valueOf(state.videoUser))) {
                    state.videoBeat = System.currentTimeMillis();
                }
                feeder.reply(from, 68, cuid, 0, "");
                break;
            case 30:
                if (text(c, "deviceName") != null) {
                    state.deviceName = text(c, "deviceName");
                }
                break;
            case 31:
                state.led6Status = number(c, "Led6Status", state.led6Status);
                feeder.replyAll(from, 69, cuid, 0, object("Led6Status", state.led6Status));
                break;
            case 33:
                state.audioStatus = number(c, "AudioStatus", state.audioStatus);
                feeder.replyAll(from, 71, cuid, 0, object("AudioStatus", state.audioStatus));
                break;
            case 34:
                feeder.reply(from, 72, cuid, 0, state.statusJson(user));
                break;
            case 35:
                startUpdate(from, cuid, text(c, "status"));
                break;
            case 36:
                if (state.downloadFailed) {
                    state.downloadFailed = false;
                    state.updateStatus = state.needFirmwareUpdate ? "2" : "1";
                    feeder.reply(from, 73, cuid, 0, updateStatusJson());
                    feeder.later(3000, () -> install(from, cuid));
                } else {
                    feeder.reply(from, 78, cuid, -1, "");
                }
                break;
            case 37:
                if (state.downloadFailed) {
                    state.downloadFailed = false;
                    state.needFirmwareUpdate = true;
                    feeder.reply(from, 80, cuid, 0, "");
                } else {
                    feeder.reply(from, 79, cuid, -1, "");
                }
                break;
            case 38:
                share(from, cuid, user, c);
                break;
            case 39:
                feeder.reply(from, 82, cuid, 0, state.sharedAccountsJson());
                break;
            case 40:
                String psd = String.valueOf(text(c, "sharingPsd"));
                int result = 0;
                if (state.sharingPassword.isEmpty()) {
                    state.sharingPassword = psd;
                } else if (!state.sharingPassword.equals(psd)) {
                    result = -1;
                }
                feeder.reply(from, 83, cuid, 0, object("result", result));
                break;
            case 41:
                unshare(from, cuid, c);
                break;
            case 42:
                JsonObject changed = new JsonObject();
                if (state.sharingPassword.equals(String.valueOf(text(c, "oldPsd")))) {
                    state.sharingPassword = String.valueOf(text(c, "newPsd"));
                    changed.addProperty("result", 0);
                } else {
                    changed.addProperty("result", -1);
                }
                changed.addProperty("newPsd", String.valueOf(text(c, "newPsd")));
                feeder.reply(from, 85, cuid, 0, changed);
                break;
            case 44:
                setTime(from, cuid, c);
                break;
            case 46:
                state.autoTime = number(c, "status", state.autoTime);
                if (state.autoTime == 1) {
                    state.clockOffset = 0;
                }
                feeder.reply(from, 88, cuid, 0, state.timeJson());
                break;
            case 47:
                feeder.reply(from, 92, cuid, 0, state.timeJson());
                break;
            case 49:
                if (state.updateStatus != null || state.rebooting) {
                    feeder.reply(from, 93, cuid, -1, "");
                } else {
                    state.rebooting = true;
                    feeder.reply(from, 93, cuid, 0, "");
                    feeder.reboot(() -> {
                        synchronized (state) {
                            state.rebooting = false;
                            state.videoUser = null;
                            state.sensorOpen = false;
                        }
                        feeder.reply(Feeder.bare(from), 94, cuid, 0, "");
                    });
                }
                break;
            default:
                break;
        }
    }

    private void feed(String from, String cuid, int force) {
        if (force == 0 && state.todayGrams() + FeederState.GRAMS_PER_PORTION > FeederState.DAILY_LIMIT_GRAMS) {
            feeder.reply(from, 58, cuid, 0, object("overfeed", 1));
        } else if (state.feed(1)) {
            feeder.reply(from, 58, cuid, 0, state.feedResultJson(1, 0));
        } else {
            feeder.reply(from, 58, cuid, -1, state.feedResultJson(0, 1));
        }
    }

    private void applyPlan(FeederState.Plan plan, JsonObject desc) {
        try {
            plan.time = LocalTime.parse(String.valueOf(text(desc, "time")), PLAN_TIME).format(PLAN_TIME_OUT);
        } catch (RuntimeException e) {
            // An unreadable time keeps the plan's old one.
        }
        plan.num = number(desc, "num", plan.num);
        plan.isOpened = number(desc, "isOpened", plan.isOpened);
        plan.deviceIdentifer = number(desc, "deviceIdentifer", (int) plan.deviceIdentifer);
        plan.lastRunDay = "";
    }

    private void updatePlan(String from, String cuid, JsonObject desc) {
        FeederState.Plan plan = state.findPlan(String.valueOf(text(desc, "planId")));
        if (plan == null) {
            feeder.reply(from, 53, cuid, -1, state.planResultJson());
            return;
        }
        applyPlan(plan, desc);
        feeder.replyAll(from, 53, cuid, 0, state.planResultJson());
    }

    private void addPlan(String from, String cuid, JsonObject desc) {
        String planId = text(desc, "planId");
        if (planId == null || state.findPlan(planId) != null || state.plans.size() >= 12 || text(desc, "time") == null) {
            feeder.reply(from, 61, cuid, -1, state.planResultJson());
            return;
        }
        applyPlan(state.addPlan(planId, "00:00", 1, 1, 0), desc);
        feeder.replyAll(from, 61, cuid, 0, state.planResultJson());
    }

    private void replacePlans(String from, String cuid, JsonObject c) {
        JsonArray list = c.has("newPlan") && c.get("newPlan").isJsonArray() ? c.getAsJsonArray("newPlan") : new JsonArray();
        state.plans.clear();
        for (JsonElement item : list) {
            JsonObject desc = item.getAsJsonObject();
            if (text(desc, "planId") != null && text(desc, "time") != null && state.plans.size() < 12) {
                applyPlan(state.addPlan(text(desc, "planId"), "00:00", 1, 1, 0), desc);
            }
        }
        feeder.replyAll(from, 53, cuid, 0, state.planResultJson());
    }

    private void startVideo(String from, String cuid, String user) {
        if (state.videoUser != null && System.currentTimeMillis() - state.videoBeat > VIDEO_IDLE_MILLIS) {
            state.videoUser = null;
        }
        if (state.videoUser != null && !state.videoUser.equalsIgnoreCase(user)) {
            feeder.reply(from, 67, cuid, 0, "");
            return;
        }
        state.videoUser = user;
        state.videoBeat = System.currentTimeMillis();
        state.roomId = state.id + "-" + (++state.roomCount);
        JsonObject room = new JsonObject();
        room.addProperty("room_id", state.roomId);
        room.addProperty("room_url", "http://" + feeder.host() + ":8080");
        room.addProperty("sys_time", state.nowMillis());
        room.addProperty("time_zone", state.timeZone);
        feeder.reply(from, 59, cuid, 0, room);
        feeder.reply(from, 68, cuid, 0, "");
    }

    private JsonObject updateStatusJson() {
        JsonObject status = new JsonObject();
        status.addProperty("STATUS", state.updateStatus);
        status.addProperty("PUID", state.id);
        return status;
    }

    private void startUpdate(String from, String cuid, String status) {
        if (state.updateStatus != null) {
            feeder.reply(from, 73, cuid, 0, updateStatusJson());
            return;
        }
        if (!state.needFirmwareUpdate && state.availableVersionCode <= state.versionCode) {
            feeder.reply(from, 76, cuid, 0, "");
            return;
        }
        state.updateStatus = status == null ? "1" : status;
        feeder.reply(from, 73, cuid, 0, updateStatusJson());
        feeder.later(3000, () -> {
            synchronized (state) {
                if (!state.downloadFailedOnce) {
                    // The first download of an update fails; a retry (36) completes it.
                    state.downloadFailedOnce = true;
                    state.downloadFailed = true;
                    state.updateStatus = null;
                    feeder.reply(from, 77, cuid, 0, "");
                    feeder.message(cuid, "otaUpdateFailure", Collections.singletonMap("msg", "Firmware download failed"));
                } else {
                    install(from, cuid);
                }
            }
        });
    }

    private void install(String from, String cuid) {
        synchronized (state) {
            if (state.availableVersionCode > state.versionCode) {
                state.versionCode = state.availableVersionCode;
                state.versionName = state.availableVersionName;
            }
            state.needFirmwareUpdate = false;
            state.updateStatus = null;
            state.downloadFailedOnce = false;
            JsonObject done = new JsonObject();
            done.addProperty("PUID", state.id);
            done.add("VersionInfo", state.versionJson(String.valueOf(state.versionCode), state.versionName));
            feeder.replyAll(from, 75, cuid, 0, done);
            feeder.message(cuid, "otaUpdateSuccess", Collections.singletonMap("msg", "Firmware updated to " + state.versionName));
        }
    }

    private void share(String from, String cuid, String user, JsonObject account) {
        String username = text(account, "username");
        if (username == null || username.isEmpty()) {
            feeder.reply(from, 81, cuid, -1, new JsonObject());
            return;
        }
        String passwd = text(account, "sharingPasswd");
        boolean known = state.sharedAccounts.containsKey(username.toLowerCase());
        // A new share needs the sharing password; a permission change of a shared account (the
        // app sends the listed account back) carries none.
        if (!state.sharingPassword.isEmpty() && !state.sharingPassword.equals(passwd) && !(known && passwd == null)) {
            feeder.reply(from, 81, cuid, -1, object("username", username));
            return;
        }
        state.sharedAccounts.put(username.toLowerCase(), account);
        feeder.reply(from, 81, cuid, 0, object("username", username));
        if (!known) {
            feeder.later(0, () -> {
                Map<String, Object> invitation = new LinkedHashMap<>();
                invitation.put("msg", "A feeder was shared with you");
                invitation.put("cuNickname", HttpPlugins.nickname(user));
                feeder.message(username, "sharingDevice", invitation);
            });
        } else {
            String escaped = username.replace("@", "\\40");
            feeder.reply(escaped + "@" + Feeder.domain(from), 90, escaped, 0, state.authorityFor(username));
        }
    }

    private void unshare(String from, String cuid, JsonObject c) {
        String username = String.valueOf(text(c, "username"));
        JsonObject result = new JsonObject();
        if (state.sharingPassword.equals(String.valueOf(text(c, "sharingPsd")))
                && state.sharedAccounts.remove(username.toLowerCase()) != null) {
            String escaped = username.replace("@", "\\40");
            feeder.reply(escaped + "@" + Feeder.domain(from), 86, escaped, 0, "");
            feeder.later(0, () -> HttpPlugins.unbindDevice(username, state.id));
            result.addProperty("result", 0);
        } else {
            result.addProperty("result", -1);
        }
        result.addProperty("username", username.replace("@", "\\40"));
        feeder.reply(from, 84, cuid, 0, result);
    }

    private void setTime(String from, String cuid, JsonObject c) {
        String city = text(c, "city");
        if (city != null) {
            try {
                ZoneId.of(city);
                state.timeZone = city;
            } catch (RuntimeException e) {
                city = null;
            }
        }
        if (text(c, "newtime") != null) {
            try {
                state.setClock(text(c, "newtime"));
            } catch (RuntimeException e) {
                feeder.reply(from, 88, cuid, -1, state.timeJson());
                return;
            }
            feeder.reply(from, 88, cuid, 0, state.timeJson());
        } else {
            feeder.reply(from, 91, cuid, city == null ? -1 : 0, state.timeJson());
        }
    }
}
