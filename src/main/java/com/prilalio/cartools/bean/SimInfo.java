/*
 * Bean for a SIM card's identifier, package name, total, used and remaining amounts, and two
 * payment links; it is nested in DeviceInfo. getJson writes the fields with org.json and parse
 * reads such text back with fastjson, using the same key names.
 */
package com.prilalio.cartools.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sim卡信息
 */

public class SimInfo {

    private String iccid;
    private String simPackage;
    /**
     * total, used and remainder are separate values; nothing here computes one from the others, so
     * remainder need not equal total minus used.
     */
    private int total;
    private int used;
    private int remainder;
    private String payURL;
    private String payRecURL;

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public String getSimPackage() {
        return simPackage;
    }

    public void setSimPackage(String simPackage) {
        this.simPackage = simPackage;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public int getRemainder() {
        return remainder;
    }

    public void setRemainder(int remainder) {
        this.remainder = remainder;
    }

    public String getPayURL() {
        return payURL;
    }

    public void setPayURL(String payURL) {
        this.payURL = payURL;
    }

    public String getPayRecURL() {
        return payRecURL;
    }

    public void setPayRecURL(String payRecURL) {
        this.payRecURL = payRecURL;
    }

    /**
     * 根据数据类，获取json字符串
     *
     * @return json字符串
     */
    public String getJson() {
        // Stays empty only if a put throws; null string fields are dropped from the output rather
        // than written as null.
        String json = "";
        JSONObject obj = new JSONObject();
        try {
            obj.put("iccid", iccid);
            obj.put("simPackage", simPackage);
            obj.put("total", total);
            obj.put("used", used);
            obj.put("remainder", remainder);
            obj.put("payURL", payURL);
            obj.put("payRecURL", payRecURL);
            json = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * 将json字符串解析成数据类
     *
     * @param json json字符串
     * @return SimInfo
     */
    public static SimInfo parse(String json) {
        // Null or zero-length input gives null, so callers must check before use; other text goes
        // to fastjson, which binds keys by property name.
        return TextUtils.isEmpty(json) ? null : JSON.parseObject(json, SimInfo.class);

    }
}
