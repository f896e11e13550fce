/*
 * Carries one feeding plan entry for a device: its device and plan ids, feed time, amount, status
 * values and enable flag, with defaults such as an amount of 1 and enabled true. It implements
 * Android's Parcelable so it can be written into and read from a Parcel: writeToParcel flattens
 * the fields, and the private Parcel constructor, reached through CREATOR, reads them back. Both
 * sides must keep the same field order and encodings, with each Boolean sent as an int of 1 or 0.
 */
package com.galberex.hp.SQLiteManager.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FeedPlan implements Parcelable {
    private String deviceId;
    private String planId;
    private String feedTime;
    private Boolean isDetail = false;
    private Boolean isNeedAdd = false;
    private Integer planStatus = 0;
    private Integer feedScore = 1;
    private Integer deviceIdentifer = 0;
    private Boolean enableStatus = true;

    public FeedPlan() {
    }

    public FeedPlan(String planId) {
        this.planId = planId;
    }

    public FeedPlan(String deviceId, String planId, String feedTime, Boolean isDetail, Boolean isNeedAdd, Integer planStatus, Integer feedScore, Integer deviceIdentifer, Boolean enableStatus) {
        this.deviceId = deviceId;
        this.planId = planId;
        this.feedTime = feedTime;
        this.isDetail = isDetail;
        this.isNeedAdd = isNeedAdd;
        this.planStatus = planStatus;
        this.feedScore = feedScore;
        this.deviceIdentifer = deviceIdentifer;
        this.enableStatus = enableStatus;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getFeedTime() {
        return feedTime;
    }

    public void setFeedTime(String feedTime) {
        this.feedTime = feedTime;
    }

    public Boolean getIsDetail() {
        return isDetail;
    }

    public void setIsDetail(Boolean isDetail) {
        this.isDetail = isDetail;
    }

    public Boolean getIsNeedAdd() {
        return isNeedAdd;
    }

    public void setIsNeedAdd(Boolean isNeedAdd) {
        this.isNeedAdd = isNeedAdd;
    }

    public Integer getPlanStatus() {
        return planStatus;
    }

    public void setPlanStatus(Integer planStatus) {
        this.planStatus = planStatus;
    }

    public Integer getFeedScore() {
        return feedScore;
    }

    public void setFeedScore(Integer feedScore) {
        this.feedScore = feedScore;
    }

    public Integer getDeviceIdentifer() {
        return deviceIdentifer;
    }

    public void setDeviceIdentifer(Integer deviceIdentifer) {
        this.deviceIdentifer = deviceIdentifer;
    }

    public Boolean getEnableStatus() {
        return enableStatus;
    }

    public void setEnableStatus(Boolean enableStatus) {
        this.enableStatus = enableStatus;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors, which holds because only strings and
        // ints are written.
        return 0;
    }

    /**
     * Reads in exactly the order writeToParcel writes, three strings and then six ints; reordering
     * or adding a field on only one side shifts every later value.
     */
    private FeedPlan(Parcel in) {
        this();
        deviceId = in.readString();
        planId = in.readString();
        feedTime = in.readString();
        // Only 1 decodes to true, and any other int, such as 0, gives false.
        isDetail = in.readInt() == 1;
        isNeedAdd = in.readInt() == 1;
        planStatus = in.readInt();
        feedScore = in.readInt();
        deviceIdentifer = in.readInt();
        enableStatus = in.readInt() == 1;
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild FeedPlan objects
     * from a Parcel.
     */
    public static final Creator<FeedPlan> CREATOR = new Creator<FeedPlan>() {
        @Override
        public FeedPlan createFromParcel(Parcel source) {
            return new FeedPlan(source);
        }

        @Override
        public FeedPlan[] newArray(int size) {
            return new FeedPlan[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor, and writeString accepts null strings, which are
        // read back as null.
        dest.writeString(deviceId);
        dest.writeString(planId);
        dest.writeString(feedTime);
        // Booleans are encoded as 1 or 0 so that the reader's "== 1" test restores them.
        dest.writeInt(isDetail ? 1 : 0);
        dest.writeInt(isNeedAdd ? 1 : 0);
        dest.writeInt(planStatus);
        dest.writeInt(feedScore);
        dest.writeInt(deviceIdentifer);
        dest.writeInt(enableStatus ? 1 : 0);
    }
}
