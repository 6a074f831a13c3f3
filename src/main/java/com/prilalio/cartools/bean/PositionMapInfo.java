/*
 * Caches reverse-geocoded addresses by coordinates in the ORMLite table positionmapinfo_tb, with a
 * lazily created shared DAO for queries. Equality and hashing use only lat and lng, so two rows
 * for the same point compare equal whatever their id, address or timestamp.
 */
package com.prilalio.cartools.bean;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.prilalio.cartools.util.DatabaseHelper;

import java.sql.SQLException;

/**
 * 经纬度与逆地理编码地址的缓存，两条记录的经纬度相同即视为同一位置
 */
@DatabaseTable(tableName = "positionmapinfo_tb")
public class PositionMapInfo {

    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField
    private double lat;
    @DatabaseField
    private double lng;
    @DatabaseField
    private String address;
    @DatabaseField
    private long timestamp;

    private static Dao<PositionMapInfo, Integer> dao;

    public static Dao<PositionMapInfo, Integer> getDao() {
        // The DAO is created on first use and kept. If DatabaseHelper throws SQLException, the
        // trace is printed and null is returned; the next call tries again because the field is
        // still null.
        if (dao == null) {
            try {
                dao = DatabaseHelper.getInstance().getDao(PositionMapInfo.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return dao;
    }

    public PositionMapInfo() {
    }

    public PositionMapInfo(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public PositionMapInfo(double lat, double lng, String address) {
        this(lat, lng);
        this.address = address;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getAddress() {
        return address;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PositionMapInfo)) return false;
        PositionMapInfo that = (PositionMapInfo) o;
        // Unlike ==, Double.compare treats NaN as equal to itself and 0.0 as different from -0.0.
        // This matches Double.hashCode, so equal objects hash alike.
        return Double.compare(lat, that.lat) == 0 && Double.compare(lng, that.lng) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(lat).hashCode() + Double.valueOf(lng).hashCode();
    }
}
