/*
 * Bean for one recorded driving event: its time and type, ids, thumbnail and video locations,
 * position, local download progress and a favourite flag. It is Parcelable so it can be passed in
 * Intents and Bundles. writeToParcel and the Parcel constructor must write and read the fields in
 * the same order and types, and CREATOR is the hook Android uses to rebuild it. toString gives a
 * debug view of the main fields.
 */
package com.prilalio.cartools.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 事件信息
 */

public class EventInfo implements Parcelable {

    /**
     * Codes compared with event_type; ALL is 0, which is also the value event_type holds when it
     * was never set.
     */
    public static final int EVENT_TYPE_ALL = 0; // 事件类型，所有事件
    public static final int EVENT_TYPE_START = 1; // 事件类型，点火
    public static final int EVENT_TYPE_STOP = 2; // 事件类型，熄火
    public static final int EVENT_TYPE_BRAKE = 3; // 事件类型，急刹车
    public static final int EVENT_TYPE_LOCK = 4;
    public static final int EVENT_TYPE_SPEED_FAST = 5; // 事件类型，车速侦测预警
    public static final int EVENT_TYPE_SPEED_SLOW = 6;
    public static final int EVENT_TYPE_NORMAL = 7; // 事件类型，正常行驶


    /**
     * Android requires this public static CREATOR field for Parcelable; it calls the protected
     * Parcel constructor and builds typed arrays of the requested size.
     */
    public static final Creator<EventInfo> CREATOR = new Creator<EventInfo>() {
        @Override
        public EventInfo createFromParcel(Parcel in) {
            return new EventInfo(in);
        }

        @Override
        public EventInfo[] newArray(int size) {
            return new EventInfo[size];
        }
    };

    private String event_time;
    private int event_type;
    private int eventid;
    private String key_thum_url;
    private String key_video_path;
    private String key_video_url;
    private String ori_video_path;
    private PositionInfo pos;
    /**
     * Sizes are int, so a byte count above Integer.MAX_VALUE (about 2 GB) cannot be stored here,
     * unlike PhotoInfo's long sizes.
     */
    private int size;//总大小
    private int currentsize;//当前下载大小
    private int status;//下载状态
    private String filename;
    private String address;//地址信息
    /**
     * PushEventInfo has a boolean isLoved, so copying between the two needs an explicit
     * conversion.
     */
    private int isLoved;

    public String getEvent_time() {
        return event_time;
    }

    public void setEvent_time(String event_time) {
        this.event_time = event_time;
    }

    public int getEvent_type() {
        return event_type;
    }

    public void setEvent_type(int event_type) {
        this.event_type = event_type;
    }

    public int getEventid() {
        return eventid;
    }

    public void setEventid(int eventid) {
        this.eventid = eventid;
    }

    public String getKey_thum_url() {
        return key_thum_url;
    }

    public void setKey_thum_url(String key_thum_url) {
        this.key_thum_url = key_thum_url;
    }

    public String getKey_video_url() {
        return key_video_url;
    }

    public void setKey_video_url(String key_video_url) {
        this.key_video_url = key_video_url;
    }

    public String getKey_video_path() {
        return key_video_path;
    }

    public void setKey_video_path(String key_video_path) {
        this.key_video_path = key_video_path;
    }

    public String getOri_video_path() {
        return ori_video_path;
    }

    public void setOri_video_path(String ori_video_path) {
        this.ori_video_path = ori_video_path;
    }

    public PositionInfo getPos() {
        return pos;
    }

    public void setPos(PositionInfo pos) {
        this.pos = pos;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getCurrentsize() {
        return currentsize;
    }

    public void setCurrentsize(int currentsize) {
        this.currentsize = currentsize;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getIsLoved() {
        return isLoved;
    }

    public void setIsLoved(int isLoved) {
        this.isLoved = isLoved;
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the wire format: the Parcel constructor must read the same fields in
     * the same order and type, or every later field is read misaligned. Add new fields at the same
     * spot in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.event_time);
        dest.writeInt(this.event_type);
        dest.writeInt(this.eventid);
        dest.writeString(this.key_thum_url);
        dest.writeString(this.key_video_path);
        dest.writeString(this.key_video_url);
        dest.writeString(this.ori_video_path);
        // writeParcelable also stores pos's class name and writes a null marker when pos is null,
        // so a null position round-trips as null.
        dest.writeParcelable(this.pos, flags);
        dest.writeInt(this.size);
        dest.writeInt(this.currentsize);
        dest.writeInt(this.status);
        dest.writeString(this.filename);
        dest.writeString(this.address);
        dest.writeInt(this.isLoved);
    }

    public EventInfo() {
    }

    /**
     * Mirror of writeToParcel; the reads run in exactly that order.
     */
    protected EventInfo(Parcel in) {
        this.event_time = in.readString();
        this.event_type = in.readInt();
        this.eventid = in.readInt();
        this.key_thum_url = in.readString();
        this.key_video_path = in.readString();
        this.key_video_url = in.readString();
        this.ori_video_path = in.readString();
        // The class loader is needed to instantiate pos's recorded class during unmarshalling.
        this.pos = in.readParcelable(PositionInfo.class.getClassLoader());
        this.size = in.readInt();
        this.currentsize = in.readInt();
        this.status = in.readInt();
        this.filename = in.readString();
        this.address = in.readString();
        this.isLoved = in.readInt();
    }

    /**
     * Leaves out filename, address and isLoved, so logs show only the fields listed here.
     */
    @Override
    public String toString() {
        return "EventInfo{" +
                "event_time='" + event_time + '\'' +
                ", event_type=" + event_type +
                ", eventid=" + eventid +
                ", key_thum_url='" + key_thum_url + '\'' +
                ", key_video_path='" + key_video_path + '\'' +
                ", key_video_url='" + key_video_url + '\'' +
                ", ori_video_path='" + ori_video_path + '\'' +
                ", pos=" + pos +
                ", size=" + size +
                ", currentsize=" + currentsize +
                ", status=" + status +
                '}';
    }
}
