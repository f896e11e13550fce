/*
 * Serializable advert record holding a type code, a position and a URL; only the URL can be read
 * back, and the other two are write-only.
 */
package com.galberex.hp.bean;

import java.io.Serializable;

/**
 * 广告
 */
public class Adverts implements Serializable{

    private int type;
    private int position;
    private String url;

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getUrl() {
        return url;
    }

}
