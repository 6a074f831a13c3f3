/*
 * Builds Universal Image Loader display options, draws a horizontal progress fill, and converts,
 * scales, crops and composites bitmaps. Every options method starts from builder(), so all share
 * memory and disk caching and RGB_565 decoding and differ only in placeholders, view reset or a
 * rounded displayer. The bitmap helpers share no state, and bmpToByteArray is the only one that
 * may recycle the bitmap it is given.
 */
package com.prilalio.cartools.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public class ImageUtils {

    private static DisplayImageOptions.Builder builder() {
        // RGB_565 uses two bytes per pixel and has no alpha channel, which halves decoded-image
        // memory compared with ARGB_8888.
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565);
    }

    public static DisplayImageOptions getOptions() {
        return builder().build();
    }

    /**
     * 加载中、为空和失败时显示给定的图片
     */
    public static DisplayImageOptions getOptions(int drawableId) {
        // One drawable serves as the loading placeholder, the empty-URI image and the failure
        // image alike.
        return builder().showImageOnLoading(drawableId).showImageForEmptyUri(drawableId)
                .showImageOnFail(drawableId).build();
    }

    /**
     * 视频缩略图：切换前清空旧图
     */
    public static DisplayImageOptions getOptionsForVideo() {
        return builder().resetViewBeforeLoading(true).build();
    }

    public static DisplayImageOptions getRoundOptions(int radius) {
        return builder().displayer(new RoundedBitmapDisplayer(radius)).build();
    }

    /**
     * 以背景宽度的比例表示下载进度
     */
    public static Drawable getShapeDrawable(Context context, int size, int currentsize) {
        ClipDrawable drawable = new ClipDrawable(new ColorDrawable(0x6633B5E5), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        // ClipDrawable levels run from 0 to 10000 across the full width, so 50 of 200 gives 2500,
        // a quarter filled. The long multiply keeps 10000 × currentsize from overflowing int once
        // currentsize passes about 214748, and a size of 0 or less gives an empty bar instead of
        // dividing by zero.
        drawable.setLevel(size <= 0 ? 0 : (int) (10000L * currentsize / size));
        return drawable;
    }

    public static void saveImageToSD(Context context, String path, Bitmap bitmap, int quality) throws IOException {
        // try-with-resources closes the file even if compression throws; quality is the JPEG
        // setting from 0 to 100.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect. The bitmap is recycled only
        // after its pixels have been written to the stream.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle)
            bmp.recycle();
        return out.toByteArray();
    }

    /**
     * 按屏幕宽度缩小读入的图片
     */
    public static Bitmap getResizeBitMap(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this pass fills outWidth and outHeight without allocating
        // pixels. The sample size is then the integer ratio of image width to screen width: for
        // example, 4000 px on a 1080 px screen gives 3, and it never goes below 1.
        BitmapFactory.decodeFile(path, options);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        options.inSampleSize = Math.max(1, options.outWidth / Math.max(1, width));
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap scaleBitmap(Bitmap bmp, int size) {
        return Bitmap.createScaledBitmap(bmp, size, size, true);
    }

    /**
     * 取中间的正方形并缩放到给定边长
     */
    public static Bitmap scaleCenterBitmap(Bitmap bmp, int size) {
        int side = Math.min(bmp.getWidth(), bmp.getHeight());
        // For a 400×300 bitmap, side is 300 and the crop starts at (50, 0), cutting equally from
        // both ends of the longer dimension.
        Bitmap square = Bitmap.createBitmap(bmp, (bmp.getWidth() - side) / 2, (bmp.getHeight() - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, size, size, true);
    }

    /**
     * 把前景图画在背景图的中间
     */
    public static Bitmap toConformBitmap(Bitmap background, Bitmap foreground) {
        // Drawing onto a mutable ARGB_8888 copy leaves the background bitmap unchanged. A
        // foreground larger than the background gets negative offsets and is cut off at the edges.
        Bitmap result = background.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(result).drawBitmap(foreground, (result.getWidth() - foreground.getWidth()) / 2f,
                (result.getHeight() - foreground.getHeight()) / 2f, null);
        return result;
    }
}
