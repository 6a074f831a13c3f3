/*
 * Shows a full-screen popup of event-type rows and reports the chosen row's integer code to a
 * registered listener. The constructor inflates the layout, tags each row with its code and wraps
 * the whole view in a PopupWindow. A tap on a row or on the backdrop closes the popup.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.prilalio.cartools.R;

public class EventTypeChangePopupWindow implements View.OnTouchListener, View.OnClickListener{
	private Context mContext;
	private View mMainView;
	private PopupWindow mPopupWindow;
	private OnClickListener mOnClickListener;
	
	public static interface OnClickListener{
		public void onEventTypeChangeClickListener(int eventtype);
	}
	public void setOnClickListener(OnClickListener onClickListener) {
		this.mOnClickListener = onClickListener;
	}
	public EventTypeChangePopupWindow(Context context) {
		super();
		this.mContext = context;
		initView();
	}

	private void initView() {
		// Inflated without a parent, so the root's own layout params are ignored and the
		// PopupWindow's MATCH_PARENT size decides how much of the screen it covers.
		mMainView = LayoutInflater.from(mContext).inflate(R.layout.eventtype_change_popup_layout, null);
		// Touches that reach the root, meaning no row took them, close the popup through onTouch.
		mMainView.setOnTouchListener(this);
		RelativeLayout brakeitem = (RelativeLayout) mMainView.findViewById(R.id.rl_brake);
		// Each row's tag carries the code later handed to the listener: rl_all 0, rl_startcar 1,
		// rl_stopcar 2, rl_brake 3, rl_lockvideo 4, rl_speedfast 5, rl_speedslow 6.
		brakeitem.setTag(3);
		brakeitem.setOnClickListener(this);
		RelativeLayout lockvideoitem = (RelativeLayout) mMainView.findViewById(R.id.rl_lockvideo);
		lockvideoitem.setTag(4);
		lockvideoitem.setOnClickListener(this);
		RelativeLayout startacaritem = (RelativeLayout) mMainView.findViewById(R.id.rl_startcar);
		startacaritem.setTag(1);
		startacaritem.setOnClickListener(this);
		RelativeLayout stopcar = (RelativeLayout) mMainView.findViewById(R.id.rl_stopcar);
		stopcar.setTag(2);
		stopcar.setOnClickListener(this);
		RelativeLayout speedfastitem = (RelativeLayout) mMainView.findViewById(R.id.rl_speedfast);
		speedfastitem.setTag(5);
		speedfastitem.setOnClickListener(this);
		RelativeLayout speedslowitem = (RelativeLayout) mMainView.findViewById(R.id.rl_speedslow);
		speedslowitem.setTag(6);
		speedslowitem.setOnClickListener(this);
		RelativeLayout allitem = (RelativeLayout) mMainView.findViewById(R.id.rl_all);
		allitem.setTag(0);
		allitem.setOnClickListener(this);
		mPopupWindow = new PopupWindow(mMainView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	public boolean isShowing(){
		return mPopupWindow.isShowing();
	}
	public void showAsDropDown(View anchor){
		mPopupWindow.showAsDropDown(anchor);
	}
	public void showAtLocation(View anchor){
		mPopupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}
	public void dismiss(){
		mPopupWindow.dismiss();
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		dismiss();
		// Returning true consumes the touch, so nothing else handles it after the dismiss.
		return true;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_brake:
		case R.id.rl_lockvideo:
		case R.id.rl_startcar:
		case R.id.rl_stopcar:
		case R.id.rl_speedfast:
		case R.id.rl_speedslow:
		case R.id.rl_all:
			// The popup is dismissed before the callback runs, so a listener that reopens it is
			// not undone by this click.
			dismiss();
			if(mOnClickListener!=null){
				// The tag was stored as an autoboxed int, so the cast to Integer gives back the
				// row's code, e.g. 3 for rl_brake.
				mOnClickListener.onEventTypeChangeClickListener((Integer)v.getTag());
			}
			break;
		}
	}

}
