/*
 * Provides small string helpers: a blank check, reversal, finding the first run of six digits, and
 * random alphanumeric strings.
 */
package com.galberex.hp.util;

import java.util.Random;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    public static boolean isEmpty(String string) {
        // A string of only whitespace counts as empty because it is trimmed before the comparison.
        return string == null || "".equals(string.trim());
    }

    public static String reverse(String orig) {
        // Pushes each char onto a stack and pops them all, so the last char comes out first.
        char[] s = orig.toCharArray();
        Stack<Character> pancakeStack = new Stack<>();
        for (int i = 0; i < s.length; i++)
            pancakeStack.push(s[i]);
        String result = "";
        for (int i = 0; i < s.length; i++)
            result = result + pancakeStack.pop();
        return result;
    }

    public static String findSixDigits(String noticeText) {
        // Returns the first six consecutive digits, or null if there are none. A longer run yields
        // its first six, so code 1234567 gives 123456.
        Pattern pattern = Pattern.compile("\\d{6}");
        Matcher matcher = pattern.matcher(noticeText);
        if (matcher.find()) {
            String verificationCode = matcher.group();
            return verificationCode;
        }
        return null;
    }

    public static String randomString(int length) {
        // Each char is drawn uniformly from 62 digits and letters. A length of zero or less gives
        // an empty string.
        StringBuffer range = new StringBuffer("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        StringBuffer res = new StringBuffer("");
        Random rand = new Random();
        int size=range.length();
        for (int i = 0; i < length; i++) {
            res.append(range.charAt(rand.nextInt(size)));
        }
        return res.toString();
    }
}
