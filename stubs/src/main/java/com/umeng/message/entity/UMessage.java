package com.umeng.message.entity;

import org.json.JSONObject;

/**
 * Stand-in for Umeng push's UMessage: not the real SDK. Reads the pushed JSON's top-level
 * "title" and "text" strings.
 */
public class UMessage {
    public String title;
    public String text;

    /**
     * This reads top-level keys and never throws; the real UMessage parses a nested body and
     * throws JSONException.
     */
    public UMessage(JSONObject json) {
        title = json.optString("title");
        text = json.optString("text");
    }
}
