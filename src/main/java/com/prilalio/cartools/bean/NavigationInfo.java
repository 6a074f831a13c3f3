/*
 * Bean for a named map point with longitude, latitude and description, used for DeviceInfo's home
 * and company entries. getJson writes it out with org.json and parse reads it back with fastjson,
 * so both sides use the keys name, lng, lat and desc.
 */
package com.prilalio.cartools.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 导航信息
 */

public class NavigationInfo {

    private String name;
    private double lng;
    private double lat;
    private String desc;

    public NavigationInfo() {

    }

    public NavigationInfo(String name, double lng, double lat, String desc) {
        this.name = name;
        this.lng = lng;
        this.lat = lat;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    /**
     * 根据数据类，获取json字符串
     *
     * @return json字符串
     */
    public String getJson() {
        // Returned unchanged only if a put throws, which org.json does for a NaN or infinite lng
        // or lat; a null name or desc is left out of the JSON.
        String json = "";
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", name);
            obj.put("lng", lng);
            obj.put("lat", lat);
            obj.put("desc", desc);
            json = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }


    /**
     *  判断home 和 company 是否为空
     */
    public boolean isEmpty(){
        // Only exact zero on both axes counts as empty; a point at lat 0, lng 12.5 is not empty.
        return (lat==0&&lng==0);
    }





    /**
     * 将json字符串解析成数据类
     *
     * @param json json字符串
     * @return NavigationInfo
     */
    public static NavigationInfo parse(String json) {
        // Null or zero-length input returns null without calling fastjson; callers must handle the
        // null.
        return TextUtils.isEmpty(json) ? null : JSON.parseObject(json, NavigationInfo.class);

    }

    @Override
    public String toString() {
        return "NavigationInfo{" +
                "name='" + name + '\'' +
                ", lng=" + lng +
                ", lat=" + lat +
                ", desc='" + desc + '\'' +
                '}';
    }
}
