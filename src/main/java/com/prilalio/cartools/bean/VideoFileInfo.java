/*
 * Describes one recorded video file as both an ORMLite row in the "videofileinfo" table and a
 * Parcelable that can be passed between Android components. The annotated fields are what the
 * database stores; a few UI and transfer fields carry no annotation and so only travel through the
 * Parcel. The static helpers build cache locations for videos, thumbnails and temporary files.
 * Each helper picks external storage when it is mounted, or falls back to the app's internal files
 * directory, and creates the directory before returning a path. getDao lazily fetches a DAO for
 * this table once and caches it for every later caller.
 */
package com.prilalio.cartools.bean;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.prilalio.cartools.util.CryptoUtils;
import com.prilalio.cartools.util.DatabaseHelper;

import java.io.File;
import java.sql.SQLException;

/**
 * 视频文件信息
 */
@DatabaseTable(tableName = "videofileinfo")
public class VideoFileInfo implements Parcelable {
    /**
     * Shared by every instance and filled on the first getDao call; it stays null if that lookup
     * fails.
     */
    private static Dao<VideoFileInfo, Integer> dao = null;
    /**
     * Values meant for the status field. The setter accepts any int, so nothing in this class
     * limits status to 0..4.
     */
    public static final int DOWLOAD_STATUS_UNDOWNLOAD = 0;
    public static final int DOWLOAD_STATUS_DOWNLOAD = 1;
    public static final int DOWLOAD_STATUS_PAUSE = 2;
    public static final int DOWLOAD_STATUS_FINISHED = 3;
    public static final int DOWLOAD_STATUS_FILE_DELETED = 4;

    /**
     * Boxed Integer, so a new object has a null id until ORMLite generates one on insert.
     */
    @DatabaseField(generatedId = true)
    private Integer id;// id索引
    @DatabaseField
    private String orgpath;// 原路径
    @DatabaseField
    private String thumbnail;// 缩略图路径
    @DatabaseField
    private double lat;// 纬度
    @DatabaseField
    private double lng;// 经度
    @DatabaseField
    private String localpath;// 本地缓存文件路径
    @DatabaseField
    private String assistfilepath;//辅助文件路径
    @DatabaseField
    private long timestamp;// 录制时间
    @DatabaseField
    private long starttime;// 开始时间
    @DatabaseField
    private long endtime;// 结束时间
    @DatabaseField
    private int status;// 下载状态
    @DatabaseField
    private int uid;
    @DatabaseField
    private String filename;// 文件名
    @DatabaseField
    private int size; // 文件大小
    @DatabaseField
    private int eventtype;
    @DatabaseField
    private boolean detailinfo;//是否详细信息

    private int currentsize; // 当前已经下载的大小

    private boolean batch;

    private boolean isselected;// 当前是否选中

    private boolean isBlank;//是否空白视频

    @DatabaseField
    private String localthumbnail;//本地存储的缩略图文件地址

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getOrgpath() {
        return orgpath;
    }

    public void setOrgpath(String orgpath) {
        this.orgpath = orgpath;
    }

    public String getLocalpath() {
        return localpath;
    }

    public void setLocalpath(String localpath) {
        this.localpath = localpath;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getAssistfilepath() {
        return assistfilepath;
    }

    public void setAssistfilepath(String assistfilepath) {
        this.assistfilepath = assistfilepath;
    }


    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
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

    public int getEventtype() {
        return eventtype;
    }

    public void setEventtype(int eventtype) {
        this.eventtype = eventtype;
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

    public boolean isDetailinfo() {
        return detailinfo;
    }

    public void setDetailinfo(boolean detailinfo) {
        this.detailinfo = detailinfo;
    }

    public long getStarttime() {
        return starttime;
    }

    public void setStarttime(long starttime) {
        this.starttime = starttime;
    }

    public long getEndtime() {
        return endtime;
    }

    public void setEndtime(long endtime) {
        this.endtime = endtime;
    }

    public boolean isBlank() {
        return isBlank;
    }

    public void setIsBlank(boolean isBlank) {
        this.isBlank = isBlank;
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

    public String getLocalthumbnail() {
        return localthumbnail;
    }

    public void setLocalthumbnail(String localthumbnail) {
        this.localthumbnail = localthumbnail;
    }

    /**
     * Asks DatabaseHelper's singleton for the DAO only while the cached field is null. If the call
     * throws SQLException, the stack trace is printed and null is returned, and the next call
     * tries again.
     */
    public static Dao<VideoFileInfo, Integer> getDao() {
        if (null == dao) {
            try {
                dao = DatabaseHelper.getInstance().getDao(VideoFileInfo.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return dao;
    }

    /**
     * 视频缓存文件
     */
    public static String getCachFileName(Context mContext, String filename) {
        // Returns the absolute path of the local cache file for a video. The name is
        // CryptoUtils.MD5Encode(filename) plus ".mp4", placed in a per-kind directory.
        String path;
        // Only the exact MEDIA_MOUNTED state selects external storage. Any other state, including
        // read-only mounts, falls to the internal branch.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {// 有SD卡
            path = Environment.getExternalStorageDirectory() + "/prilalio/cartools/video";
        } else {// 没有SD卡
            // Every helper in this class uses this same fallback directory. Without external
            // storage, videos, thumbnails and temp files all share one folder and differ only by
            // name and extension.
            path = mContext.getFilesDir().getAbsolutePath();
        }
        File file = new File(path);
        if (!file.exists()) {// 没有文件夹则创建一个文件夹
            file.mkdirs();
        }
        // For example, with storage mounted and filename "x", the result is <external
        // root>/prilalio/cartools/video/ followed by MD5Encode("x") and ".mp4".
        File localfile = new File(file, CryptoUtils.MD5Encode(filename) + ".mp4");
        return localfile.getAbsolutePath();
    }

    /**
     * Works like getCachFileName, but uses the video/image subdirectory and a ".jpg" extension.
     */
    public static String getCachFileThumbnailName(Context mContext, String filename) {
        String path;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {// 有SD卡
            path = Environment.getExternalStorageDirectory() + "/prilalio/cartools/video/image";
        } else {// 没有SD卡
            path = mContext.getFilesDir().getAbsolutePath();
        }
        File file = new File(path);
        if (!file.exists()) {// 没有文件夹则创建一个文件夹
            file.mkdirs();
        }
        File localfile = new File(file, CryptoUtils.MD5Encode(filename) + ".jpg");
        return localfile.getAbsolutePath();
    }

    /***
     * 获取视频分割时生成的预览图文件名
     */
    public static String getCutVideoThumbnailName(Context mContext, String filename) {
        // Takes its directory from getCutVideoThumbnailCachFile, so the names it builds sit in the
        // folder that method returns. In the fallback case, the same filename gives the same path
        // as getCachFileThumbnailName.
        File file = getCutVideoThumbnailCachFile(mContext);
        File localfile = new File(file, CryptoUtils.MD5Encode(filename) + ".jpg");
        return localfile.getAbsolutePath();
    }

    /**
     * Returns the directory itself, not a file in it, and creates it first if it does not exist.
     */
    public static File getCutVideoThumbnailCachFile(Context mContext) {
        String path;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {// 有SD卡
            path = Environment.getExternalStorageDirectory() + "/prilalio/cartools/video/imagecut";
        } else {// 没有SD卡
            path = mContext.getFilesDir().getAbsolutePath();
        }
        File file = new File(path);
        if (!file.exists()) {// 没有文件夹则创建一个文件夹
            file.mkdirs();
        }
        return file;
    }

    /**
     * 视频缩略图缓存文件
     */
    public static String getThumbPicPath(Context mContext) {
        // Returns a directory path only; callers must add the file name themselves. In the
        // fallback case it returns the same directory as getThumbVideoPath.
        String path;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {// 有SD卡
            path = Environment.getExternalStorageDirectory() + "/prilalio/cartools/tempimage";
        } else {// 没有SD卡
            path = mContext.getFilesDir().getAbsolutePath();
        }
        File file = new File(path);
        if (!file.exists()) {// 没有文件夹则创建一个文件夹
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * 剪切前截取临时视频缓存文件
     */
    public static String getThumbVideoPath(Context mContext) {
        // Same pattern as getThumbPicPath, but under the tempvideo subdirectory.
        String path;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {// 有SD卡
            path = Environment.getExternalStorageDirectory() + "/prilalio/cartools/tempvideo";
        } else {// 没有SD卡
            path = mContext.getFilesDir().getAbsolutePath();
        }
        File file = new File(path);
        if (!file.exists()) {// 没有文件夹则创建一个文件夹
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    @Override
    public String toString() {
        // Prints only a subset of the fields. Coordinates, start and end times, event type and the
        // flags are left out.
        return "VideoFileInfo{" +
                "id=" + id +
                ", orgpath='" + orgpath + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                ", localpath='" + localpath + '\'' +
                ", assistfilepath='" + assistfilepath + '\'' +
                ", timestamp=" + timestamp +
                ", status=" + status +
                ", uid=" + uid +
                ", filename='" + filename + '\'' +
                ", size=" + size +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue stores a type tag with the value, so a null id before insert survives the
        // round trip. The write order below is the wire format: the Parcel constructor must read
        // the same types in the same order, or every later field shifts.
        dest.writeValue(this.id);
        dest.writeString(this.orgpath);
        dest.writeString(this.thumbnail);
        dest.writeString(this.localpath);
        dest.writeString(this.assistfilepath);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.status);
        dest.writeInt(this.uid);
        dest.writeString(this.filename);
        dest.writeInt(this.size);
        dest.writeInt(this.eventtype);
        // Booleans are packed as a single byte, 1 or 0, and decoded by the constructor as non-zero
        // meaning true.
        dest.writeByte(this.detailinfo ? (byte) 1 : (byte) 0);
        dest.writeLong(this.starttime);
        dest.writeLong(this.endtime);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
        dest.writeInt(this.currentsize);
        dest.writeByte(this.batch ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isselected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isBlank ? (byte) 1 : (byte) 0);
        dest.writeString(this.localthumbnail);
    }

    public VideoFileInfo() {
    }

    /**
     * Rebuilds an instance field by field in exactly the order writeToParcel wrote them. Adding a
     * field means adding it at the same position in both methods.
     */
    protected VideoFileInfo(Parcel in) {
        // Reads back either null or an Integer, matching the writeValue call.
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.orgpath = in.readString();
        this.thumbnail = in.readString();
        this.localpath = in.readString();
        this.assistfilepath = in.readString();
        this.timestamp = in.readLong();
        this.status = in.readInt();
        this.uid = in.readInt();
        this.filename = in.readString();
        this.size = in.readInt();
        this.eventtype = in.readInt();
        this.detailinfo = in.readByte() != 0;
        this.starttime = in.readLong();
        this.endtime = in.readLong();
        this.lat = in.readDouble();
        this.lng = in.readDouble();
        this.currentsize = in.readInt();
        this.batch = in.readByte() != 0;
        this.isselected = in.readByte() != 0;
        this.isBlank = in.readByte() != 0;
        this.localthumbnail = in.readString();
    }

    /**
     * Android looks up this static CREATOR to rebuild objects and arrays from a Parcel.
     */
    public static final Creator<VideoFileInfo> CREATOR = new Creator<VideoFileInfo>() {
        @Override
        public VideoFileInfo createFromParcel(Parcel source) {
            return new VideoFileInfo(source);
        }

        @Override
        public VideoFileInfo[] newArray(int size) {
            return new VideoFileInfo[size];
        }
    };
}
