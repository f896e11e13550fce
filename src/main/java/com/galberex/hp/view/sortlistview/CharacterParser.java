/*
 * Wraps pinyin4j behind a lazily created single instance that holds one output format, set once in
 * the constructor. getPinyin passes every call to PinyinHelper with that format and an empty
 * separator, so the syllables run together.
 */
package com.galberex.hp.view.sortlistview;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Spells Chinese names in pinyin so that they sort and index by letter.
 */
public class CharacterParser {

    private static CharacterParser instance;

    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private CharacterParser() {
        // Lowercase, no tone marks, and ü written as v, so 女 becomes nv; the pinyin itself
        // therefore holds only the letters a-z.
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static synchronized CharacterParser getInstance() {
        // getInstance is synchronized, so two threads calling it at once still share one instance.
        if (instance == null) {
            instance = new CharacterParser();
        }
        return instance;
    }

    /**
     * Chinese characters become pinyin without tones, words with several readings taking the
     * word's reading; other characters stay as they are. "北京" gives "beijing", "Paris" stays
     * "Paris".
     */
    public String getPinyin(String text) {
        try {
            // The last argument, true, keeps characters that have no pinyin in the output instead
            // of dropping them.
            return PinyinHelper.toHanYuPinyinString(text, format, "", true);
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // On a format error the text comes back unchanged, so a sort that calls this does not
            // fail.
            return text;
        }
    }
}
