/*
 * Shows a full-screen share popup whose menu of targets slides up from the bottom over a fading
 * translucent backdrop. Each target tap becomes one SharePopupClickListener.onShareClick(type,
 * scene) call. dismiss() starts the slide-out animation, and the PopupWindow closes when it ends,
 * through the listener set in the constructor. Taps on cancel, on the blank cells, or on the root
 * view outside the menu only dismiss. The hide methods chain and change which cells are visible.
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
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.prilalio.cartools.R;

public class SharePopupWindow implements View.OnClickListener, View.OnTouchListener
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
     * 分享弹出层的根view,触摸时关闭弹出层
     */
    private View mShareView;

    /**
     * These values are passed as type to onShareClick.
     */
    public static final int SHARE_TO_WEIXIN = 0x1;

    public static final int SHARE_TO_QQ = 0x2;

    public static final int SHARE_TO_QZONE = 0x3;

    public static final int SHARE_TO_WEIBO = 0x4;

    private SharePopupClickListener mSharePopupClickListener;

    public void setSharePopupClickListener(SharePopupClickListener listener)
    {
        mSharePopupClickListener = listener;
    }

    public SharePopupWindow(Context context)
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
        // Every clickable cell, including the five blank ones, routes to onClick; a tap on a blank
        // cell only dismisses.
        mShareView = LayoutInflater.from(mContext).inflate(R.layout.share_pop_layout, null);
        mShareView.setOnTouchListener(this);
        mMainMenu = mShareView.findViewById(R.id.ll_main);
        mShareView.findViewById(R.id.share_weixin).setOnClickListener(this);
        mShareView.findViewById(R.id.share_weixin_friends).setOnClickListener(this);
        mShareView.findViewById(R.id.share_qq).setOnClickListener(this);
        mShareView.findViewById(R.id.share_qq_qzone).setOnClickListener(this);
        mShareView.findViewById(R.id.share_weibo).setOnClickListener(this);
        mShareView.findViewById(R.id.tv_cancel).setOnClickListener(this);
        mShareView.findViewById(R.id.blank1).setOnClickListener(this);
        mShareView.findViewById(R.id.blank2).setOnClickListener(this);
        mShareView.findViewById(R.id.blank3).setOnClickListener(this);
        mShareView.findViewById(R.id.blank4).setOnClickListener(this);
        mShareView.findViewById(R.id.blank5).setOnClickListener(this);
        // Filling the parent lets mShareView cover the screen, so taps outside the menu reach
        // onTouch and the backdrop color spans everything behind it.
        mSharePopupWindow = new PopupWindow(mShareView, RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT);
        mSharePopupWindow.setFocusable(true);
        mSharePopupWindow.setOutsideTouchable(true);
        // A non-null background lets PopupWindow handle outside touches and the back key on older
        // platform versions. Closing that way skips the slide-out animation.
        mSharePopupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Can be called before or after the hide methods. The window opens anchored at the bottom with
     * no offset while the menu slides in and the backdrop fades.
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

                // Channels are split with shifts and masks, interpolated one by one with
                // truncation toward zero, and repacked. Example from 0x00000000 to 0x66000000: at
                // fraction 0.25, alpha is (int)(0.25 * 102) = 25, so the color is 0x19000000 and
                // the RGB channels stay 0.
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
                mShareView.setBackgroundColor(color);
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
        // Each target tap calls the listener only if one is set, then dismisses either way.
        case R.id.share_weixin:
            if (null != mSharePopupClickListener)
            {
                mSharePopupClickListener.onShareClick(SHARE_TO_WEIXIN, 0);
            }
            dismiss();
            break;
        case R.id.share_weixin_friends:
            if (null != mSharePopupClickListener)
            {
                // This tap sends the same type as share_weixin; scene 1 instead of 0 is all that
                // tells share_weixin_friends apart.
                mSharePopupClickListener.onShareClick(SHARE_TO_WEIXIN, 1);
            }
            dismiss();
            break;
        case R.id.share_qq:
            if (null != mSharePopupClickListener)
            {
                mSharePopupClickListener.onShareClick(SHARE_TO_QQ, 0);
            }
            dismiss();
            break;
        case R.id.share_qq_qzone:
            if (null != mSharePopupClickListener)
            {
                mSharePopupClickListener.onShareClick(SHARE_TO_QZONE, 0);
            }
            dismiss();
            break;
        case R.id.share_weibo:
            if (null != mSharePopupClickListener)
            {
                mSharePopupClickListener.onShareClick(SHARE_TO_WEIBO, 0);
            }
            dismiss();
            break;
        case R.id.tv_cancel:
        case R.id.blank1:
        case R.id.blank2:
        case R.id.blank3:
        case R.id.blank4:
        case R.id.blank5:
            dismiss();
            break;
        default:
            break;
        }
    }

    /**
     * Any touch event on the root view that no child consumed dismisses, and returning true stops
     * it there.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        dismiss();
        return true;
    }

    public interface SharePopupClickListener
    {
        /**
         * type is one of the SHARE_TO_ constants; scene tells the two SHARE_TO_WEIXIN items
         * apart.
         */
        void onShareClick(int type, int scene);
    }

    /**
     * Hides the parent group of share_weibo, so every view in that group disappears, not only that
     * one cell.
     */
    public SharePopupWindow hideWeibo()
    {
        ViewGroup rdgSharePlatform = (ViewGroup) mShareView.findViewById(R.id.share_weibo).getParent();
        rdgSharePlatform.setVisibility(View.GONE);
        return this;
    }

    /**
     * share_qq is hidden and blank1 is shown in its place; taps on blank1 only dismiss.
     */
    public SharePopupWindow hideQQ()
    {
        mShareView.findViewById(R.id.share_qq).setVisibility(View.GONE);
        mShareView.findViewById(R.id.blank1).setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Same swap for share_qq_qzone using blank2. hideQQ and hideQzone use different blanks, so
     * both can be applied together.
     */
    public SharePopupWindow hideQzone()
    {
        mShareView.findViewById(R.id.share_qq_qzone).setVisibility(View.GONE);
        mShareView.findViewById(R.id.blank2).setVisibility(View.VISIBLE);
        return this;
    }

}
