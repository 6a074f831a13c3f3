/*
 * Lets a LinearLayout's content be dragged sideways by finger motion, within scroll positions 0 to
 * a caller-set maximum, and tells a listener each time a drag step actually scrolls.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MGHorizontalScrollView2 extends LinearLayout {
	private int startx;
	/**
	 * Defaults to 0, so no drag moves the content until setMaxscrollx is called with a positive
	 * value.
	 */
	private int maxscrollx;
	private OnMGHorizontalScrollViewTouchEventListener mOnMGHorizontalScrollViewTouchEventListener;

	public void setOnMGHorizontalScrollViewTouchEventListener(
			OnMGHorizontalScrollViewTouchEventListener onMGHorizontalScrollViewTouchEventListener) {
		this.mOnMGHorizontalScrollViewTouchEventListener = onMGHorizontalScrollViewTouchEventListener;
	}

	public static interface OnMGHorizontalScrollViewTouchEventListener {
		public void onScroll();
	}

	public MGHorizontalScrollView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MGHorizontalScrollView2(Context context) {
		super(context);
	}

	public MGHorizontalScrollView2(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMaxscrollx(int maxscrollx) {
		this.maxscrollx = maxscrollx;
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
			// The position after the step must lie in 0..maxscrollx; at scroll 0 a 5-pixel
			// rightward drag would give -5 and is dropped.
			if ((getScrollX() - x + startx >= 0)
					&& (getScrollX() - x + startx <= maxscrollx)) {
				scrollBy(-x + startx, 0);
				// onScroll fires only when the step was applied, so rejected steps are silent.
				if(mOnMGHorizontalScrollViewTouchEventListener!=null){
					mOnMGHorizontalScrollViewTouchEventListener.onScroll();
				}
			}
			startx = x;
			break;
		case MotionEvent.ACTION_UP:
			x = (int) ev.getX();
			if ((getScrollX() - x + startx >= 0)
					&& (getScrollX() - x + startx <= maxscrollx)) {
				scrollBy(-x + startx, 0);
				if(mOnMGHorizontalScrollViewTouchEventListener!=null){
					mOnMGHorizontalScrollViewTouchEventListener.onScroll();
				}
			}
			startx = x;
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		// Returning true without calling super keeps all touch events from the children.
		return true;
	}
}
