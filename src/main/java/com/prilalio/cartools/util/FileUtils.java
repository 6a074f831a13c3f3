/*
 * Small, independent helpers for file names, readable sizes, cache paths, reading assets as UTF-8
 * text and deleting directory trees.
 */
package com.prilalio.cartools.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 路径最后一个'/'之后的文件名
     */
    public static String getFileName(String path) {
        // A path without '/' gives lastIndexOf -1, so the whole string is returned; a trailing '/'
        // yields an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * 以K或M表示的文件大小
     */
    public static String getFileSize(long bytes) {
        // 1048575 bytes prints as 1024.00K and 1048576 as 1.00M. Locale.US keeps the decimal
        // separator a dot whatever the device locale.
        if (bytes < 1024 * 1024)
            return String.format(Locale.US, "%.2fK", bytes / 1024f);
        return String.format(Locale.US, "%.2fM", bytes / 1024f / 1024f);
    }

    /**
     * 应用缓存目录下的临时文件路径
     */
    public static String getTempFilePath(Context context, String name) {
        // getExternalCacheDir can return null, for example when external storage is unavailable;
        // the internal cache directory is used then.
        return new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(),
                name).getAbsolutePath();
    }

    public static String getFromAssets(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            // Bytes are decoded only after the whole asset is buffered, so a multi-byte UTF-8
            // character split across two 4096-byte reads stays intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 删除目录及其中的文件
     */
    public static void deleteDirectory(String path) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        // Children are deleted first because File.delete fails on a non-empty directory. listFiles
        // gives null for a plain file or an unreadable path, and then only the final delete is
        // tried.
        if (files != null)
            for (File file : files) {
                if (file.isDirectory())
                    deleteDirectory(file.getAbsolutePath());
                else
                    file.delete();
            }
        dir.delete();
    }
}
