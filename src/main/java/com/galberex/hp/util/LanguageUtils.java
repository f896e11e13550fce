/*
 * Four mutually exclusive language checks built from AppUtils' Chinese, China and English locale
 * flags; isOtherLanguage is true only when both the Chinese and English flags are false.
 */
package com.galberex.hp.util;

/**
 * The app's language, from the R.string.locale resource as AppUtils reads it: simplified Chinese
 * ("zh_CN"), traditional Chinese (any other "zh" value), English ("en...") or another language.
 */
public class LanguageUtils {

    public static boolean isSimplifiedChinese() {
        return AppUtils.isChineseLocale() && AppUtils.isChinaLocale();
    }

    public static boolean isTraditionalChinese() {
        return AppUtils.isChineseLocale() && !AppUtils.isChinaLocale();
    }

    public static boolean isEnglish() {
        return AppUtils.isEnglishLocale();
    }

    public static boolean isOtherLanguage() {
        return !AppUtils.isChineseLocale() && !AppUtils.isEnglishLocale();
    }
}
