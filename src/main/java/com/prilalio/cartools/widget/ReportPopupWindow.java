/*
 * Shows a full-screen popup whose menu slides up from the bottom over a backdrop that fades to
 * translucent black, offering report and cancel actions. dismiss() only starts the slide-out
 * animation on the menu. The popup window itself closes when that animation ends, through the
 * listener set in the constructor. Any touch on the root view that no child handles also
 * dismisses. A report tap calls OnReportPopupClickListener.onReportClick before dismissing.
 */
package com.prilalio.cartools.widget;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.prilalio.cartools.R;

public class ReportPopupWindow implements View.OnClickListener, View.OnTouchListener
{

    private Context mContext;

    /**
     * The slide-out animation's end listener is what closes mSharePopupWindow, so dismiss() never
     * closes the window directly.
     */
    private Animation footerApperAnim, footerDisapperAnim;

    private PopupWindow mSharePopupWindow;

    private View mMainMenu;

    /**
     * 弹出层的根view,触摸时关闭弹出层
     */
    private View mRootView;

    public static final int SHARE_TO_WEIXIN = 0x1;

    private OnReportPopupClickListener mOnReportPopupClickListener;

    public void setOnReportPopupClickListener(OnReportPopupClickListener listener)
    {
        mOnReportPopupClickListener = listener;
    }


    public ReportPopupWindow(Context context)
    {
        mContext = context;
        footerApperAnim = AnimationUtils.loadAnimation(mContext, R.anim.bottom_slide_in);
        footerDisapperAnim = AnimationUtils.loadAnimation(mContext, R.anim.bottom_slide_out);
        footerDisapperAnim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                mSharePopupWindow.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.report_pop_layout, null);
        mRootView.setOnTouchListener(this);
        mMainMenu = mRootView.findViewById(R.id.ll_main);

        mRootView.findViewById(R.id.tv_report).setOnClickListener(this);
        mRootView.findViewById(R.id.tv_cancel).setOnClickListener(this);

        // The popup fills the parent both ways so the root view covers the screen, catching
        // outside taps and carrying the backdrop color.
        mSharePopupWindow = new PopupWindow(mRootView, RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT);
        mSharePopupWindow.setFocusable(true);
        mSharePopupWindow.setOutsideTouchable(true);
        // A non-null background lets PopupWindow handle outside touches and the back key on older
        // platform versions. Closing that way skips the slide-out animation.
        mSharePopupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Opens anchored at the bottom with no offset. The popup fills the screen, so the menu's final
     * position comes from the layout; the slide-in and the fade start together.
     */
    public void showAtLocation(View root)
    {
        mSharePopupWindow.showAtLocation(root, Gravity.BOTTOM, 0, 0);
        mMainMenu.startAnimation(footerApperAnim);
        animBackgroud();
    }

    private void animBackgroud()
    {
        int startColor = Color.argb(0, 0, 0, 0);
        int endColor = 0x66000000;
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new TypeEvaluator()
        {

            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue)
            {

                // Each 8-bit channel is split out of the start and end colors, interpolated on its
                // own, then packed back into one ARGB int. Example from 0x00000000 to 0x66000000:
                // only alpha changes, and at fraction 0.5 it is 0 + (int)(0.5 * 102) = 51, giving
                // 0x33000000.
                int startInt = (Integer) startValue;
                int startA = (startInt >> 24) & 0xff;
                int startR = (startInt >> 16) & 0xff;
                int startG = (startInt >> 8) & 0xff;
                int startB = startInt & 0xff;
                int endInt = (Integer) endValue;
                int endA = (endInt >> 24) & 0xff;
                int endR = (endInt >> 16) & 0xff;
                int endG = (endInt >> 8) & 0xff;
                int endB = endInt & 0xff;
                int currentColor = ((startA + (int) (fraction * (endA - startA))) << 24)//a
                        | ((startR + (int) (fraction * (endR - startR))) << 16)//r
                        | ((startG + (int) (fraction * (endG - startG))) << 8)//g
                        | (startB + (int) (fraction * (endB - startB)));
                return currentColor;
            }
        }, startColor, endColor);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                int color = (Integer) (animation.getAnimatedValue());
                // Each frame paints the screen-wide root view, so the dim covers everything behind
                // the menu.
                mRootView.setBackgroundColor(color);
            }
        });
        valueAnimator.start();
    }

    public void dismiss()
    {
        mMainMenu.startAnimation(footerDisapperAnim);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tv_report:
                // Without a listener, a report tap does nothing and the popup stays open; cancel
                // always dismisses.
                if (null != mOnReportPopupClickListener)
                {
                    mOnReportPopupClickListener.onReportClick();
                    dismiss();
                }
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Returning true consumes the touch; touches consumed by the menu's clickable children never
     * reach this method.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        dismiss();
        return true;
    }

    public interface OnReportPopupClickListener
    {
        /**
         * 上报
         */
        void onReportClick();
    }
}
