/*
 * Bean for one device as returned by the server, with identity, model, logo, position and
 * coordinates, SIM details and two stored navigation points. Data enters through parseJson or the
 * setters. parseJson turns an org.json object back into text and lets fastjson fill the fields by
 * property name, so JSON keys must match names such as poi_home and sos_video.
 */
package com.prilalio.cartools.bean;

import com.alibaba.fastjson.JSON;

import org.json.JSONObject;

/**
 * 设备信息
 */

public class DeviceInfo {

    private String imei;
    private int objectid;
    private String logo;
    private String model;
    private String position;
    private double lat;
    private double lng;
    /**
     * Nested beans that fastjson builds from nested JSON objects; they stay null when the key is
     * absent, so callers must check before use.
     */
    private SimInfo sim;
    private NavigationInfo poi_home;
    private int brake_video;
    private NavigationInfo poi_company;
    private int sos_video;

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public int getObjectid() {
        return objectid;
    }

    public void setObjectid(int objectid) {
        this.objectid = objectid;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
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

    public SimInfo getSim() {
        return sim;
    }

    public void setSim(SimInfo sim) {
        this.sim = sim;
    }

    public NavigationInfo getPoi_home() {
        return poi_home;
    }

    public void setPoi_home(NavigationInfo poi_home) {
        this.poi_home = poi_home;
    }

    public int getBrake_video() {
        return brake_video;
    }

    public void setBrake_video(int brake_video) {
        this.brake_video = brake_video;
    }

    public NavigationInfo getPoi_company() {
        return poi_company;
    }

    public void setPoi_company(NavigationInfo poi_company) {
        this.poi_company = poi_company;
    }

    public int getSos_video() {
        return sos_video;
    }

    public void setSos_video(int sos_video) {
        this.sos_video = sos_video;
    }

    /**
     * A null json throws NullPointerException at toString; keys with no matching property are
     * skipped, and missing numeric keys leave 0.
     */
    public static DeviceInfo parseJson(JSONObject json) {
        return JSON.parseObject(json.toString(), DeviceInfo.class);
    }
}
