/*
 * A destination record that is mapped to a table by ORMLite and can be sent between screens as a
 * Parcelable. The shared DAO is created lazily from DatabaseHelper and cached in a static field.
 * equals compares records by their content, and hashCode uses a subset of the same fields so equal
 * objects hash alike. Parceling writes and reads the fields in one fixed order.
 */
package com.prilalio.cartools.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.prilalio.cartools.util.DatabaseHelper;

import java.sql.SQLException;

/**
 * 目的地（搜索提示或历史记录），经纬度为 -1 表示未知
 */
@DatabaseTable(tableName = "destinationlocation_tb")
public class DestinationLocation implements Parcelable {

    /**
     * Integer rather than int, so id stays null until the row has been saved.
     */
    @DatabaseField(generatedId = true)
    private Integer id;
    /** 地点名称 */
    @DatabaseField
    private String key;
    @DatabaseField
    private String district;
    @DatabaseField
    private String city;
    /**
     * The no-arg constructor leaves this at 0, not -1, so code creating a location with unknown
     * coordinates must set -1 itself.
     */
    @DatabaseField
    private double latitude;
    @DatabaseField
    private double longitude;
    /** 最近一次选择的时间，历史记录按它倒序 */
    @DatabaseField
    private long timestamp;

    private static Dao<DestinationLocation, Integer> dao;

    public static Dao<DestinationLocation, Integer> getDao() {
        if (dao == null) {
            try {
                // On SQLException the error is printed and null is returned. dao stays null, so
                // the next call tries again.
                dao = DatabaseHelper.getInstance().getDao(DestinationLocation.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return dao;
    }

    /**
     * ORMLite needs a no-argument constructor to build rows it reads.
     */
    public DestinationLocation() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * 名称、区域和经纬度都相同即为同一地点（不比较 id 和时间戳）
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DestinationLocation)) return false;
        DestinationLocation that = (DestinationLocation) o;
        // city is not compared either, so records that differ only in city count as equal.
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0.
        return TextUtils.equals(key, that.key) && TextUtils.equals(district, that.district)
                && Double.compare(latitude, that.latitude) == 0 && Double.compare(longitude, that.longitude) == 0;
    }

    @Override
    public int hashCode() {
        // Uses only key and latitude, both of which equals compares, so equal objects get equal
        // hashes. For example, key "A" with latitude 1.0 gives 65 * 31 + 1072693248 = 1072695263.
        return (key == null ? 0 : key.hashCode()) * 31 + Double.valueOf(latitude).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue accepts a null id, which writeInt cannot. The Parcel constructor must read
        // the fields in exactly this order.
        dest.writeValue(this.id);
        dest.writeString(this.key);
        dest.writeString(this.district);
        dest.writeString(this.city);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeLong(this.timestamp);
    }

    protected DestinationLocation(Parcel in) {
        // Reads the fields in the order writeToParcel writes them. readValue returns null for an
        // id that was never saved.
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.key = in.readString();
        this.district = in.readString();
        this.city = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.timestamp = in.readLong();
    }

    public static final Creator<DestinationLocation> CREATOR = new Creator<DestinationLocation>() {
        @Override
        public DestinationLocation createFromParcel(Parcel source) {
            return new DestinationLocation(source);
        }

        @Override
        public DestinationLocation[] newArray(int size) {
            return new DestinationLocation[size];
        }
    };
}
