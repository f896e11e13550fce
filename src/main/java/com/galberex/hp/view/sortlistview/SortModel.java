/*
 * Plain mutable holder with no checks; every field starts as null or false until set. SortAdapter
 * reads the first char of sortLetters and PinyinComparator compares it, so give it a non-empty
 * value before a row is sorted or shown.
 */
package com.galberex.hp.view.sortlistview;

/**
 * One row of a letter-indexed list: the name shown, its index letter (A-Z or "#") and whether it
 * is the chosen row.
 */
public class SortModel {

    private String name;
    private String sortLetters;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
