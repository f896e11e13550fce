/*
 * Checks ArrayUtils' validators on valid, invalid and null input. Also checks that
 * PinyinComparator orders SortModel items by the first letter of their pinyin, putting '#' after
 * the letters.
 */
package com.galberex.hp.util;

import com.galberex.hp.view.sortlistview.CharacterParser;
import com.galberex.hp.view.sortlistview.PinyinComparator;
import com.galberex.hp.view.sortlistview.SortModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The input checks and the sorting of the city and breed lists. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void numbersPhonesAndEmailAddressesAreChecked() {
        // A leading zero is still numeric, and null gives false instead of an exception.
        assertTrue(ArrayUtils.isNumeric("0123"));
        assertFalse(ArrayUtils.isNumeric("12a"));
        assertFalse(ArrayUtils.isNumeric(null));
        assertTrue(ArrayUtils.isPhoneNumber("13912345678"));
        // Eleven digits pass and seven do not.
        assertFalse(ArrayUtils.isPhoneNumber("1391234"));
        assertTrue(ArrayUtils.isEmailAddress("ann.lee@example.com"));
        assertFalse(ArrayUtils.isEmailAddress("ann.example.com"));
    }

    @Test
    public void chineseNamesSortByTheirPinyinAndOthersLast() {
        CharacterParser parser = CharacterParser.getInstance();
        // The result is compared in lower case, so the test does not depend on the case getPinyin
        // returns.
        assertEquals("beijing", parser.getPinyin("北京").toLowerCase());
        List<SortModel> models = new ArrayList<>();
        for (String name : Arrays.asList("上海", "#1", "Berlin", "北京")) {
            SortModel model = new SortModel();
            model.setName(name);
            String letter = parser.getPinyin(name).substring(0, 1).toUpperCase();
            // Any first character outside A to Z, such as the '#' of "#1", becomes '#'.
            model.setSortLetters(letter.matches("[A-Z]") ? letter : "#");
            models.add(model);
        }
        Collections.sort(models, new PinyinComparator());
        assertEquals("#", models.get(models.size() - 1).getSortLetters());
        // The letters are B for Berlin, B for 北京, S for 上海 and # for "#1", so after sorting, S is
        // at index 2 and '#' is last.
        assertEquals("S", models.get(2).getSortLetters());
    }
}
