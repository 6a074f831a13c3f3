/*
 * Draws a ring progress indicator sized to the view's shorter side, redrawn each time setProgress
 * posts an invalidate.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条，0-100，环中间显示百分数
 */
public class RoundProgressBar extends View {

    /**
     * Every onDraw call reuses this paint and the oval below instead of allocating new ones per
     * frame.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;

    public RoundProgressBar(Context context) {
        super(context);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 可在非 UI 线程调用
     */
    public void setProgress(int progress) {
        mProgress = progress;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float stroke = Math.min(cx, cy) / 8;
        // Half the stroke is taken off so the ring's outer edge stays inside the view: in a 200 by
        // 100 view cx is 100, cy is 50, the stroke is 6.25 and the radius 46.875.
        float radius = Math.min(cx, cy) - stroke / 2;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // 底环
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(0x66ffffff);
        canvas.drawCircle(cx, cy, radius, mPaint);
        // 进度环，从12点方向顺时针
        mPaint.setColor(Color.WHITE);
        // The sweep is proportional: progress 25 gives 90 degrees and 100 gives a full circle.
        canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mPaint);
        // 百分数
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(radius * 0.6f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Moving the baseline by half of ascent plus descent centers the glyphs vertically on cy
        // instead of resting them on it.
        canvas.drawText(mProgress + "%", cx, cy - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
    }
}
