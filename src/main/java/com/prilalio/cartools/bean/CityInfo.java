/*
 * Node of a two-level tree with a name and an optional child list. getPickerViewText returns the
 * name unchanged as the label the picker shows.
 */
package com.prilalio.cartools.bean;

import java.util.ArrayList;

/**
 * 城市选择器的省份或城市（assets/chinesecitys）
 */
public class CityInfo {

    private String name;
    /** 省份下的城市，城市本身为 null */
    private ArrayList<CityInfo> citys;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<CityInfo> getCitys() {
        return citys;
    }

    public void setCitys(ArrayList<CityInfo> citys) {
        this.citys = citys;
    }

    /** 选择器上显示的文字 */
    public String getPickerViewText() {
        return name;
    }
}
