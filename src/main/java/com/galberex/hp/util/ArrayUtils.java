/*
 * Stateless checks on strings and arrays. Each regular expression is compiled once and reused,
 * null always counts as invalid, and the JSON check parses the text instead of matching a pattern.
 */
package com.galberex.hp.util;

import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * Checks on strings and arrays typed by the user or read from a scan.
 */
public class ArrayUtils {

    /**
     * Used with matches(), so the whole string must be digits: "12a" fails.
     */
    private static final Pattern NUMERIC = Pattern.compile("[0-9]+");

    /**
     * Mainland mobile numbers, the same rule as "86" in PhoneNumberPatterns.
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("^1(3|5|7|8|4)\\d{9}");

    private static final Pattern EMAIL_ADDRESS = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * False for null and for an empty string.
     */
    public static boolean isNumeric(String str) {
        return str != null && NUMERIC.matcher(str).matches();
    }

    public static boolean isPhoneNumber(String str) {
        return str != null && PHONE_NUMBER.matcher(str).matches();
    }

    public static boolean isEmailAddress(String str) {
        return str != null && EMAIL_ADDRESS.matcher(str.trim()).matches();
    }

    /**
     * A scanned device code is valid when it is a JSON object.
     */
    public static boolean isValid(String str) {
        if (str == null || str.trim().length() == 0) {
            return false;
        }
        try {
            // The parsed object is discarded; only whether the constructor throws matters, so a
            // JSON array such as "[1]" is rejected.
            new JSONObject(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
