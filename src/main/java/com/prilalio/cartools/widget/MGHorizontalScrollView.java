/*
 * Horizontal scroller that moves its content by hand from finger motion, limited to scroll
 * positions between 0 and a caller-set maximum, and passes every touch event to a listener.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class MGHorizontalScrollView extends HorizontalScrollView {
	private int startx;
	private int maxscrollx;
	private OnMGHorizontalScrollViewTouchEventListener mOnMGHorizontalScrollViewTouchEventListener;

	public void setOnMGHorizontalScrollViewTouchEventListener(
			OnMGHorizontalScrollViewTouchEventListener onMGHorizontalScrollViewTouchEventListener) {
		this.mOnMGHorizontalScrollViewTouchEventListener = onMGHorizontalScrollViewTouchEventListener;
	}

	public void setMaxscrollx(int maxscrollx) {
		this.maxscrollx = maxscrollx;
	}

	public static interface OnMGHorizontalScrollViewTouchEventListener {
		public void onTouchEvent(MotionEvent ev);
	}

	public MGHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MGHorizontalScrollView(Context context) {
		super(context);
	}

	public MGHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int x;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startx = (int) ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			x = (int) ev.getX();
			// The target position is getScrollX() plus startx minus x. For scroll 10, startx 100
			// and x 80 it is 30, applied only if 30 is at most maxscrollx; a step that would leave
			// the range is dropped whole, not clamped.
			if ((getScrollX() - x + startx >= 0)
					&& (getScrollX() - x + startx <= maxscrollx)) {
				scrollBy(-x + startx, 0);
			}
			// startx advances even when the step was dropped, so the next move measures from here.
			startx = x;
			break;
		case MotionEvent.ACTION_UP:
			x = (int) ev.getX();
			if ((getScrollX() - x + startx >= 0)
					&& (getScrollX() - x + startx <= maxscrollx)) {
				scrollBy(-x + startx, 0);
			}
			startx = x;
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		if (mOnMGHorizontalScrollViewTouchEventListener != null) {
			mOnMGHorizontalScrollViewTouchEventListener.onTouchEvent(ev);
		}
		// super.dispatchTouchEvent is never called, so neither the children nor the built-in
		// scrolling see these events.
		return true;
	}
}
