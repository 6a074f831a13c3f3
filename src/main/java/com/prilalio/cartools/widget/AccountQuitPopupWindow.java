/*
 * Shows a full-screen account-quit popup whose menu slides up from the bottom while the backdrop
 * fades from transparent to translucent black. showAtLocation opens the window and starts both
 * animations. Cancel, quit and a touch on the backdrop all go through dismiss(), which only plays
 * the slide-out animation; the window itself closes in that animation's end callback. A quit click
 * is reported through OnAccountQuitPopupClickListener before the menu slides away.
 */
package com.prilalio.cartools.widget;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import com.prilalio.cartools.R;

/**
 * 退出账号提示框
 */
public class AccountQuitPopupWindow implements View.OnClickListener,
        View.OnTouchListener {

    private Context mContext;

    private PopupWindow mSharePopupWindow;

    private View mRootView;

    private View mMainMenu;

    private Animation footerApperAnim;

    private Animation footerDisapperAnim;

    public static final int SHARE_TO_WEIXIN = 1;// 分享到微信好友

    // 退出账号的点击事件
    private OnAccountQuitPopupClickListener mOnAccountQuitPopupClickListener;

    public void setOnAccountQuitPopupClickListener(
            OnAccountQuitPopupClickListener listener) {
        this.mOnAccountQuitPopupClickListener = listener;
    }

    /**
     *
     * @param context
     *            上下文context
     */
    public AccountQuitPopupWindow(Context context) {
        this.mContext = context;
        footerApperAnim = AnimationUtils.loadAnimation(mContext,
                R.anim.bottom_slide_in);
        footerDisapperAnim = AnimationUtils.loadAnimation(mContext,
                R.anim.bottom_slide_out);
        // The window is dismissed only when the slide-out ends, so the menu stays visible for the
        // whole animation; dismissing earlier would cut it off.
        footerDisapperAnim
                .setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mSharePopupWindow.dismiss();
                    }
                });
        mRootView = LayoutInflater.from(mContext).inflate(
                R.layout.account_quit_pop_layout, null);
        // Touches that no child view consumes reach this listener, which closes the popup.
        mRootView.setOnTouchListener(this);
        mMainMenu = (View) mRootView.findViewById(R.id.ll_main);

        // 退出与取消的点击监听
        mRootView.findViewById(R.id.tv_quit).setOnClickListener(this);
        mRootView.findViewById(R.id.tv_cancel).setOnClickListener(this);

        // MATCH_PARENT in both directions makes the popup cover the screen, so the root view can
        // carry the dimming background.
        mSharePopupWindow = new PopupWindow(mRootView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mSharePopupWindow.setFocusable(true);// 获取焦点

        // A background drawable is set alongside outside-touch so that the PopupWindow handles
        // touches outside its content itself.
        mSharePopupWindow.setOutsideTouchable(true);
        mSharePopupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * 显示POPUPWINDOW弹窗
     * 
     */
    public void showAtLocation(View relativeLayout) {
        // Position comes from bottom gravity with zero offsets; the passed view only supplies the
        // window to attach to.
        mSharePopupWindow.showAtLocation(relativeLayout, Gravity.BOTTOM, 0, 0);
        mMainMenu.startAnimation(footerApperAnim);
        animBackgroud();
    }

    /**
     * Fades the root background from fully transparent black to black with alpha 0x66, using the
     * animator's default duration.
     */
    private void animBackgroud() {
        int startColor = 0x00000000;
        int endColor = 0x66000000;
        @SuppressWarnings("rawtypes")
        ValueAnimator colorAnim = ValueAnimator.ofObject(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue,
                    Object endValue) {
                // 对起始与最终的ARGB颜色值按分量进行插值
                int startInt = (Integer) startValue;
                // Each ARGB channel is taken out by shifting it to the low byte and masking with
                // 0xFF, so the channels interpolate independently.
                int startA = (startInt >> 24) & 0x000000FF;
                int startR = (startInt >> 16) & 0x000000FF;
                int startG = (startInt >> 8) & 0x000000FF;
                int startB = startInt & 0x000000FF;

                int endInt = (Integer) endValue;
                int endA = (endInt >> 24) & 0x000000FF;
                int endR = (endInt >> 16) & 0x000000FF;
                int endG = (endInt >> 8) & 0x000000FF;
                int endB = endInt & 0x000000FF;

                // Worked example: at fraction 0.5, alpha is 0 + (int)(0.5 * 0x66) = 0x33 and the
                // RGB channels stay 0, giving 0x33000000.
                return (startA + (int) (fraction * (endA - startA))) << 24
                        | (startR + (int) (fraction * (endR - startR))) << 16
                        | (startG + (int) (fraction * (endG - startG))) << 8
                        | (startB + (int) (fraction * (endB - startB)));
            }
        }, startColor, endColor);
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The evaluator returns a boxed Integer, so the cast yields the ARGB int used as
                // the background colour.
                int backGroudColor = (int) animation.getAnimatedValue();
                mRootView.setBackgroundColor(backGroudColor);
            }
        });
        colorAnim.start();
    }

    /**
     * This only starts the slide-out; the PopupWindow is closed by the animation listener set up
     * in the constructor.
     */
    public void dismiss() {
        mMainMenu.startAnimation(footerDisapperAnim);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_quit:
            if (mOnAccountQuitPopupClickListener != null) {
                mOnAccountQuitPopupClickListener.onQuitClick();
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

    public interface OnAccountQuitPopupClickListener {

        /**
         * 退出账号
         */
        public void onQuitClick();

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        dismiss();
        // Returning true consumes the touch so it is not passed on.
        return true;
    }

}
