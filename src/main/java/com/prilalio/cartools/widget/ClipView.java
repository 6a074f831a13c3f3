/*
 * Draws a crop overlay: a square frame, centred vertically and inset BORDERDISTANCE pixels from
 * the left and right edges, outlined in white, with a translucent black mask over everything
 * outside it.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 选择图片视图
 */
public class ClipView extends View {
    /** 宽、高边距 */
    public static final int BORDERDISTANCE = 50;
    private Paint mPaint = new Paint();

    public ClipView(Context context) {
        this(context, null);
    }

    public ClipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 宽
        int width = getWidth();
        // 高
        int height = getHeight();
        // borderlength = 宽 - 100
        int borderlength = width - BORDERDISTANCE * 2;
        mPaint.setColor(0xaa000000);
        // 四周的半透明遮罩
        canvas.drawRect(0, 0, width, (height - borderlength) / 2, mPaint);
        canvas.drawRect(0, (height + borderlength) / 2, width, height, mPaint);
        canvas.drawRect(0, (height - borderlength) / 2, BORDERDISTANCE,
                (height + borderlength) / 2, mPaint);
        // borderlength + BORDERDISTANCE equals width - BORDERDISTANCE, which is the square's right
        // edge.
        canvas.drawRect(borderlength + BORDERDISTANCE,
                (height - borderlength) / 2, width, (height + borderlength) / 2,
                mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2);
        // 画四条线
        // 上
        canvas.drawLine(BORDERDISTANCE, (height - borderlength) / 2, width
                - BORDERDISTANCE, (height - borderlength) / 2, mPaint);
        // 下
        canvas.drawLine(BORDERDISTANCE, (height + borderlength) / 2, width
                - BORDERDISTANCE, (height + borderlength) / 2, mPaint);
        // 左
        canvas.drawLine(BORDERDISTANCE, (height - borderlength) / 2,
                BORDERDISTANCE, (height + borderlength) / 2, mPaint);
        // 右
        canvas.drawLine(width - BORDERDISTANCE, (height - borderlength) / 2,
                width - BORDERDISTANCE, (height + borderlength) / 2, mPaint);
    }
}
