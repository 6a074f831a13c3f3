/*
 * Bean for one pushed event notice: event and device ids, type and time, a favourite flag,
 * position, and thumbnail, image and video locations. It holds data only; there is no parsing or
 * parcel code here, so objects are filled through the setters.
 */
package com.prilalio.cartools.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 鹰眼事件推送信息
 */

public class PushEventInfo {

    private int eventid;
    private int objectid;
    private String deviceid;
    private int event_type;
    private String event_time;
    /**
     * A boolean here, whereas EventInfo stores isLoved as an int.
     */
    private boolean isLoved;
    private PositionInfo pos;
    private String key_video_url;
    private String key_thum_url;
    /**
     * Both lists start as empty ArrayLists, so a fresh object returns an empty list rather than
     * null; passing null to a setter undoes that.
     */
    private List<String> key_image_url = new ArrayList<>();
    private String ori_video_path;
    private List<String> rel_video_path = new ArrayList<>();

    public int getEventid() {
        return eventid;
    }

    public void setEventid(int eventid) {
        this.eventid = eventid;
    }

    public int getObjectid() {
        return objectid;
    }

    public void setObjectid(int objectid) {
        this.objectid = objectid;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public int getEvent_type() {
        return event_type;
    }

    public void setEvent_type(int event_type) {
        this.event_type = event_type;
    }

    public String getEvent_time() {
        return event_time;
    }

    public void setEvent_time(String event_time) {
        this.event_time = event_time;
    }

    public boolean isLoved() {
        return isLoved;
    }

    public void setIsLoved(boolean isLoved) {
        this.isLoved = isLoved;
    }

    public PositionInfo getPos() {
        return pos;
    }

    public void setPos(PositionInfo pos) {
        this.pos = pos;
    }

    public String getKey_video_url() {
        return key_video_url;
    }

    public void setKey_video_url(String key_video_url) {
        this.key_video_url = key_video_url;
    }

    public String getKey_thum_url() {
        return key_thum_url;
    }

    public void setKey_thum_url(String key_thum_url) {
        this.key_thum_url = key_thum_url;
    }

    /**
     * Returns the held list itself, so changes the caller makes show up in this object.
     */
    public List<String> getKey_image_url() {
        return key_image_url;
    }

    public void setKey_image_url(List<String> key_image_url) {
        this.key_image_url = key_image_url;
    }

    public String getOri_video_path() {
        return ori_video_path;
    }

    public void setOri_video_path(String ori_video_path) {
        this.ori_video_path = ori_video_path;
    }

    public List<String> getRel_video_path() {
        return rel_video_path;
    }

    /**
     * Stores the given list directly, so later changes the caller makes to it are seen here.
     */
    public void setRel_video_path(List<String> rel_video_path) {
        this.rel_video_path = rel_video_path;
    }
}
