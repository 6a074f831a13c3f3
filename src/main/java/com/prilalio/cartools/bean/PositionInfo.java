/*
 * Holds a latitude/longitude pair and passes it between Android components as a Parcelable;
 * fastjson can fill it through the no-argument constructor and the setters.
 */
package com.prilalio.cartools.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 位置信息（事件、广场视频的 "pos" 字段），由 fastjson 解析
 */
public class PositionInfo implements Parcelable {

    private double lat;
    private double lng;

    public PositionInfo() {
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes lat before lng. The Parcel constructor must read them back in exactly this order,
        // because a Parcel stores no field names.
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
    }

    protected PositionInfo(Parcel in) {
        this.lat = in.readDouble();
        this.lng = in.readDouble();
    }

    /**
     * Parcelable requires this public static CREATOR, which rebuilds instances through the
     * protected Parcel constructor.
     */
    public static final Creator<PositionInfo> CREATOR = new Creator<PositionInfo>() {
        @Override
        public PositionInfo createFromParcel(Parcel source) {
            return new PositionInfo(source);
        }

        @Override
        public PositionInfo[] newArray(int size) {
            return new PositionInfo[size];
        }
    };
}
