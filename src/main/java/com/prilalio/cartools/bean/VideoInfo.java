/*
 * Describes one video clip, with start and end coordinates, times, addresses and display strings.
 * It is both an ORMLite row in the "videoinfo" table and a Parcelable. Annotated fields are
 * persisted through the DAO that getDao lazily obtains and caches. The download and selection
 * fields carry no annotation, so only the Parcel copies them. writeToParcel and the Parcel
 * constructor share one fixed field order that must be kept in step.
 */
package com.prilalio.cartools.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.prilalio.cartools.util.DatabaseHelper;

import java.sql.SQLException;

/**
 * 视频文件信息bean
 */
@DatabaseTable(tableName = "videoinfo")
public class VideoInfo implements Parcelable {
    /**
     * Shared across all instances. getDao assigns it the first time a lookup succeeds.
     */
    private static Dao<VideoInfo, Integer> dao = null;
    /**
     * Not annotated, so download status is lost when a row is reloaded from the table; it survives
     * only through a Parcel.
     */
    private int status;// 下载状态

    @DatabaseField
    private long duration;
    @DatabaseField
    private double endLat;
    @DatabaseField
    private double endLng;
    @DatabaseField
    private long endTime;
    @DatabaseField
    private int eventType;
    @DatabaseField
    private String srcPath;
    @DatabaseField
    private double startLat;
    @DatabaseField
    private double startLng;
    @DatabaseField
    private long startTime;
    @DatabaseField
    private String thumbnail; //缩略图
    @DatabaseField
    private int videoId; //视频id
    @DatabaseField
    private String date; //日期
    @DatabaseField
    private String timeDisplay; //显示的时间
    @DatabaseField
    private String filename;// 文件名
    /**
     * size, currentsize, batch and isselected are not stored in the table. fileSize below is the
     * persisted size field, so the two can hold different values.
     */
    private int size; // 文件实际大小
    private int currentsize; // 当前已经下载的大小
    private boolean batch;
    private boolean isselected;// 当前是否选中

    /**
     * Primitive int, so it reads 0 rather than null until ORMLite assigns a generated id on
     * insert.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String localpath;// 本地缓存文件路径
    @DatabaseField
    private int uid;
    @DatabaseField
    private String startaddress;
    @DatabaseField
    private String endaddress;
    @DatabaseField
    private int fileSize; //原始文件大小

    /**
     * Not annotated, so it is false for any row loaded from the DAO.
     */
    private boolean isBlank;//是否空白片段

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public double getEndLat() {
        return endLat;
    }

    public void setEndLat(double endLat) {
        this.endLat = endLat;
    }

    public double getEndLng() {
        return endLng;
    }

    public void setEndLng(double endLng) {
        this.endLng = endLng;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public double getStartLat() {
        return startLat;
    }

    public void setStartLat(double startLat) {
        this.startLat = startLat;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public double getStartLng() {
        return startLng;
    }

    public void setStartLng(double startLng) {
        this.startLng = startLng;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTimeDisplay() {
        return timeDisplay;
    }

    public void setTimeDisplay(String timeDisplay) {
        this.timeDisplay = timeDisplay;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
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

    public boolean isBatch() {
        return batch;
    }

    public void setBatch(boolean batch) {
        this.batch = batch;
    }

    public boolean isselected() {
        return isselected;
    }

    public void setIsselected(boolean isselected) {
        this.isselected = isselected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLocalpath() {
        return localpath;
    }

    public void setLocalpath(String localpath) {
        this.localpath = localpath;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getStartaddress() {
        return startaddress;
    }

    public void setStartaddress(String startaddress) {
        this.startaddress = startaddress;
    }

    public String getEndaddress() {
        return endaddress;
    }

    public void setEndaddress(String endaddress) {
        this.endaddress = endaddress;
    }

    public boolean isBlank() {
        return isBlank;
    }

    public void setIsBlank(boolean isBlank) {
        this.isBlank = isBlank;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here defines the Parcel layout. The protected constructor reads the same
        // sequence, and any insertion or reordering must be mirrored there.
        dest.writeInt(this.id);
        dest.writeLong(this.duration);
        dest.writeDouble(this.endLat);
        dest.writeDouble(this.endLng);
        dest.writeLong(this.endTime);
        dest.writeInt(this.eventType);
        dest.writeString(this.srcPath);
        dest.writeDouble(this.startLat);
        dest.writeDouble(this.startLng);
        dest.writeLong(this.startTime);
        dest.writeString(this.thumbnail);
        dest.writeInt(this.videoId);
        dest.writeString(this.date);
        dest.writeString(this.timeDisplay);
        dest.writeString(this.filename);
        dest.writeInt(this.size);
        dest.writeInt(this.currentsize);
        dest.writeInt(this.status);
        // Booleans are sent as full ints, 1 for true and 0 for false.
        dest.writeInt(this.batch ? 1 : 0);
        dest.writeInt(this.isselected ? 1 : 0);
        dest.writeString(this.localpath);
        dest.writeInt(this.uid);
        dest.writeString(this.startaddress);
        dest.writeString(this.endaddress);
        dest.writeInt(this.fileSize);
        dest.writeInt(this.isBlank ? 1 : 0);
    }

    public VideoInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them, starting with id.
     */
    protected VideoInfo(Parcel in) {
        this.id = in.readInt();
        this.duration = in.readLong();
        this.endLat = in.readDouble();
        this.endLng = in.readDouble();
        this.endTime = in.readLong();
        this.eventType = in.readInt();
        this.srcPath = in.readString();
        this.startLat = in.readDouble();
        this.startLng = in.readDouble();
        this.startTime = in.readLong();
        this.thumbnail = in.readString();
        this.videoId = in.readInt();
        this.date = in.readString();
        this.timeDisplay = in.readString();
        this.filename = in.readString();
        this.size = in.readInt();
        this.currentsize = in.readInt();
        this.status = in.readInt();
        // Only the value 1 decodes as true, which matches the 1/0 that writeToParcel writes.
        this.batch = in.readInt() == 1;
        this.isselected = in.readInt() == 1;
        this.localpath = in.readString();
        this.uid = in.readInt();
        this.startaddress = in.readString();
        this.endaddress = in.readString();
        this.fileSize = in.readInt();
        this.isBlank = in.readInt() == 1;
    }

    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel source) {
            return new VideoInfo(source);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };

    @Override
    public String toString() {
        // Leaves out id, localpath, uid, both addresses, fileSize and isBlank, so two different
        // rows can print the same text.
        return "VideoInfo{" +
                "duration=" + duration +
                ", endLat=" + endLat +
                ", endLng=" + endLng +
                ", endTime=" + endTime +
                ", eventType=" + eventType +
                ", srcPath='" + srcPath + '\'' +
                ", startLat=" + startLat +
                ", startLng=" + startLng +
                ", startTime=" + startTime +
                ", thumbnail='" + thumbnail + '\'' +
                ", videoId=" + videoId +
                ", date='" + date + '\'' +
                ", timeDisplay='" + timeDisplay + '\'' +
                ", filename='" + filename + '\'' +
                ", size=" + size +
                ", currentsize=" + currentsize +
                ", status=" + status +
                ", batch=" + batch +
                ", isselected=" + isselected +
                '}';
    }

    /**
     * Fetches the DAO from DatabaseHelper's singleton only while the cached field is null. A
     * SQLException is printed, not thrown, so callers get null and the lookup is retried on the
     * next call.
     */
    public static Dao<VideoInfo, Integer> getDao() {
        if (null == dao) {
            try {
                dao = DatabaseHelper.getInstance().getDao(VideoInfo.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return dao;
    }
}
