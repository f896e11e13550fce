package com.galberex.hp.SQLiteManager.model;

/**
 * greenDAO entity for one day of a device's feeding record.
 */
public class FeedHistory {

    private Long id;
    private String deviceId;
    /** yyyy-MM-dd */
    private String date;
    /** feed amount; 25 make one portion */
    private Integer value = 0;
    /** feed times */
    private Integer count = 0;

    public FeedHistory() {
    }

    public FeedHistory(Long id) {
        this.id = id;
    }

    public FeedHistory(Long id, String deviceId, String date, Integer value, Integer count) {
        this.id = id;
        this.deviceId = deviceId;
        this.date = date;
        this.value = value;
        this.count = count;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
