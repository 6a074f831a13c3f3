/*
 * Draws a nine-patch drawable across the whole view, clipped to a left part whose width is
 * progress out of max, so the bar fills from the left. setProgress clamps the value to min..max
 * and redraws on the main thread, posting the redraw when called from another thread.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.view.View;

public class ClipProgress extends View {

    private Rect rc;

    private int progress;

    private int max;

    private int min;

    private NinePatchDrawable progressDrawable;

    public ClipProgress(Context context) {
        super(context);
        init();
    }

    /**
     * 初始化
     * 
     */
    private void init() {
        // view大小区域
        rc = new Rect(0, 0, 0, 0);
        // 当前进度
        progress = 0;
        // 最大进度
        max = 100;
        // 最小进度
        min = 0;
        // 进度条背景图片9PATCH
        progressDrawable = null;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * 绘制
     * 
     */
    protected void onDraw(Canvas canvas) {
        if (rc != null) {
            // 裁剪宽度 = view宽度 * 进度百分比
            rc.right = getWidth() * progress / max;
            rc.bottom = getHeight();// 高
            // 裁剪画布
            canvas.clipRect(rc, Region.Op.INTERSECT);
        }
        if (progressDrawable != null) {
            // 绘制进度条背景图片
            progressDrawable.setBounds(0, 0, getWidth(), getHeight());
            progressDrawable.draw(canvas);
        }
    }

    public void setDrawable(NinePatchDrawable progressDrawable) {
        this.progressDrawable = progressDrawable;
    }

    public void setProgress(int progress) {
        // 限制在最小与最大进度之间
        progress = Math.max(min, progress);
        progress = Math.min(max, progress);
        // An unchanged value returns here without a redraw.
        if (this.progress == progress) {
            return;
        }
        this.progress = progress;
        if (isInEditMode()) {
            invalidate();
        }
        // Comparing with the main looper's thread id decides whether invalidate can run directly;
        // from any other thread the call is posted to the view's queue.
        if (Thread.currentThread().getId() == Looper.getMainLooper()
                .getThread().getId()) {
            invalidate();
        } else {
            post(new Runnable() {
                public void run() {
                    invalidate();
                }
            });
        }
    }

}
