/*
 * Compares SortModel rows first by the "#" check, then by sortLetters, then by the pinyin of the
 * names from CharacterParser.
 */
package com.galberex.hp.view.sortlistview;

import java.util.Comparator;

/**
 * Orders by index letter A-Z with "#" last; rows with the same letter are ordered by the
 * pinyin of their names.
 */
public class PinyinComparator implements Comparator<SortModel> {

    @Override
    public int compare(SortModel o1, SortModel o2) {
        boolean other1 = "#".equals(o1.getSortLetters());
        boolean other2 = "#".equals(o2.getSortLetters());
        // Needed because '#' (35) sorts before 'A' (65) as a char. Here "#" against "Z" gives 1,
        // which puts "#" last.
        if (other1 != other2) {
            return other1 ? 1 : -1;
        }
        int result = o1.getSortLetters().compareTo(o2.getSortLetters());
        if (result == 0) {
            CharacterParser parser = CharacterParser.getInstance();
            // Reached only when the letters tie. Retained Latin text may keep its capitals, so
            // "Amy" and "an" compare as "amy" before "an".
            result = parser.getPinyin(o1.getName()).compareToIgnoreCase(parser.getPinyin(o2.getName()));
        }
        return result;
    }
}
