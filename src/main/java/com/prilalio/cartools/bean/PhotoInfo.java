/*
 * Photo record that is both an ORMLite table row (photoinfo_tb) and a Parcelable. Fields marked
 * @DatabaseField are persisted through the DAO, which getDao builds once from DatabaseHelper and
 * then caches. isBlank, isselected and batch are not stored in the table but are carried in the
 * parcel. getLocalPath picks the folder for image files and creates it when it is missing.
 */
package com.prilalio.cartools.bean;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.prilalio.cartools.util.DatabaseHelper;

import java.io.File;
import java.sql.SQLException;

/**
 * 拍照信息
 */
@DatabaseTable(tableName = "photoinfo_tb")
public class PhotoInfo implements Parcelable {

    /**
     * Values for status; a fresh object has status 0, the same as DOWNLOAD_UNDWONLOAD.
     */
    public static final int DOWNLOAD_UNDWONLOAD = 0;
    public static final int DOWNLOAD_DOWNLOADING = 1;
    public static final int DOWNLOAD_FINISH = 2;
    public static final int DOWNLOAD_FILE_DELETED = 3;

    @DatabaseField
    private long fileSize;
    @DatabaseField
    private int imageId;
    @DatabaseField
    private String srcPath;
    @DatabaseField
    private String thumbnail;
    @DatabaseField
    private long time;
    /**
     * Integer rather than int, so it is null before insert; ORMLite fills it with the generated
     * key when the row is created.
     */
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField
    private int uid;
    /**
     * currentsize and size are longs, so byte counts past 2 GB fit.
     */
    @DatabaseField
    private long currentsize;
    @DatabaseField
    private long size;
    @DatabaseField
    private int status;
    @DatabaseField
    private String localpath;

    private boolean isBlank;
    private boolean isselected;
    private boolean batch;

    /**
     * Shared by all instances and set lazily by getDao.
     */
    private static Dao<PhotoInfo, Integer> dao;

    public static Dao<PhotoInfo, Integer> getDao() {
        // On the first call the DAO is fetched and cached. If that throws SQLException, the trace
        // is printed and null is returned, and the next call tries again because dao is still
        // null.
        if (dao == null) {
            try {
                dao = DatabaseHelper.getInstance().getDao(PhotoInfo.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return dao;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isBlank() {
        return isBlank;
    }

    public void setIsBlank(boolean isBlank) {
        this.isBlank = isBlank;
    }

    public boolean isselected() {
        return isselected;
    }

    public void setIsselected(boolean isselected) {
        this.isselected = isselected;
    }

    public boolean isBatch() {
        return batch;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public long getCurrentsize() {
        return currentsize;
    }

    public void setCurrentsize(long currentsize) {
        this.currentsize = currentsize;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getLocalpath() {
        return localpath;
    }

    public void setLocalpath(String localpath) {
        this.localpath = localpath;
    }

    public void setBatch(boolean batch) {
        this.batch = batch;
    }

    @Override
    public String toString() {
        return "PhotoInfo{" +
                "id=" + id +
                ", fileSize=" + fileSize +
                ", imageId=" + imageId +
                ", srcPath='" + srcPath + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                ", time=" + time +
                ", uid=" + uid +
                ", currentsize=" + currentsize +
                ", size=" + size +
                ", status=" + status +
                ", localpath='" + localpath + '\'' +
                ", isBlank=" + isBlank +
                ", isselected=" + isselected +
                ", batch=" + batch +
                '}';
    }

    /**
     * 获取图片目录
     *
     * @param context this
     * @return 图片目录
     */
    public static String getLocalPath(Context context) {
        String path;

        // 判断sdcard 是否挂载
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // With external storage mounted, images go under a fixed subfolder of its root;
            // otherwise the app's private files directory itself is used, with no image subfolder.
            path = Environment.getExternalStorageDirectory() + "/prilalio/cartools/image";
        } else {
            path = context.getFilesDir().getAbsolutePath();
        }

        File dir = new File(path);
        // Creates the folder and any parents on first use; an existing folder is left as is.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return path;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used for id because it is a nullable Integer; it records a type tag, so
        // null survives the round trip. The order must match the Parcel constructor field for
        // field.
        dest.writeValue(this.id);
        dest.writeLong(this.fileSize);
        dest.writeInt(this.imageId);
        dest.writeString(this.srcPath);
        dest.writeString(this.thumbnail);
        dest.writeLong(this.time);
        dest.writeInt(this.uid);
        dest.writeLong(this.currentsize);
        dest.writeLong(this.size);
        dest.writeInt(this.status);
        dest.writeString(this.localpath);
        // Booleans go out as one byte each, 1 or 0, and come back as true for any non-zero byte.
        dest.writeByte(this.isBlank ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isselected ? (byte) 1 : (byte) 0);
        dest.writeByte((byte) (this.batch ? 1 : 0));
    }

    public PhotoInfo() {
    }

    protected PhotoInfo(Parcel in) {
        // Reads in the exact order writeToParcel wrote; readValue returns an Object that is null
        // or an Integer here.
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.fileSize = in.readLong();
        this.imageId = in.readInt();
        this.srcPath = in.readString();
        this.thumbnail = in.readString();
        this.time = in.readLong();
        this.uid = in.readInt();
        this.currentsize = in.readLong();
        this.size = in.readLong();
        this.status = in.readInt();
        this.localpath = in.readString();
        this.isBlank = in.readByte() != 0;
        this.isselected = in.readByte() != 0;
        this.batch = in.readByte() != 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild PhotoInfo objects and arrays from a Parcel.
     */
    public static final Creator<PhotoInfo> CREATOR = new Creator<PhotoInfo>() {
        @Override
        public PhotoInfo createFromParcel(Parcel source) {
            return new PhotoInfo(source);
        }

        @Override
        public PhotoInfo[] newArray(int size) {
            return new PhotoInfo[size];
        }
    };
}
