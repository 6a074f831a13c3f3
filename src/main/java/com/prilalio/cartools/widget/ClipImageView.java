/*
 * Lets the user pan and pinch-zoom an image under a fixed square crop frame, then cuts that square
 * out. The image is placed only through mMatrix: fitFrame resets it when the bitmap or view size
 * changes, drags post translations, and the scale detector posts scales around the pinch focus.
 * clip renders the view as shown and crops the frame, whose side is the view width minus
 * BORDERDISTANCE on each side.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 头像裁剪用图片：单指拖动，双指缩放。须与 ClipView 同位置同大小，裁剪框即 ClipView 画的正方形
 */
public class ClipImageView extends ImageView {

    private final Matrix mMatrix = new Matrix();
    private ScaleGestureDetector mScaleDetector;
    private float mLastX, mLastY;

    public ClipImageView(Context context) {
        this(context, null);
    }

    public ClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix takes effect only with the MATRIX scale type; any other scale type would
        // replace the matrix.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitFrame();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitFrame();
    }

    /**
     * 图片缩放到正好盖住裁剪框并居中
     */
    private void fitFrame() {
        Drawable d = getDrawable();
        // Before layout the width is 0, so a call from setImageBitmap may do nothing; the later
        // onSizeChanged call then fits the image.
        if (d == null || getWidth() == 0) {
            return;
        }
        int side = getWidth() - ClipView.BORDERDISTANCE * 2;
        // The larger ratio makes the shorter image side fill the frame: a 2000×1500 image and a
        // 1000 px side give max(0.5, 0.667) = 0.667. setScale discards any earlier pan and zoom.
        float scale = Math.max((float) side / d.getIntrinsicWidth(), (float) side / d.getIntrinsicHeight());
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2, (getHeight() - d.getIntrinsicHeight() * scale) / 2);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so pinches update the scale while the switch tracks
        // drag positions. Returning true keeps the rest of the gesture coming to this view.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // 只有一个手指时拖动
                if (event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    setImageMatrix(mMatrix);
                }
                // fall through
            case MotionEvent.ACTION_DOWN:
                // Multi-finger moves also refresh the last position through the fall-through, so
                // the first single-finger delta afterwards does not jump.
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // 拖动接着从剩下那个手指的位置算
                int index = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(index);
                mLastY = event.getY(index);
                break;
        }
        return true;
    }

    /**
     * 返回裁剪框内的正方形图
     */
    public Bitmap clip() {
        int side = getWidth() - ClipView.BORDERDISTANCE * 2;
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        // The crop starts BORDERDISTANCE from the left and is centred vertically: a height of 1500
        // and a side of 1000 put its top at 250.
        return Bitmap.createBitmap(bitmap, ClipView.BORDERDISTANCE, (getHeight() - side) / 2, side, side);
    }
}
