/*
 * Holds one string value, written only through its setter.
 */
package com.galberex.hp.bean;

public class ValueBean {

    private boolean loaded = false;

    private String value;

    public void setValue(String value) {
        this.value = value;
    }
}
