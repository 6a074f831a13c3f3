/*
 * Comment input bar that enables its submit button only while the text box has content, caps input
 * at 140 characters and passes the comment with its reply context to a listener. showSoftInput
 * makes the bar visible, focuses the box and sets the reply target. Submitting or pressing back
 * clears focus and, unless setShowable was called, hides the bar again.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.bean.SquareInfo;
import com.prilalio.cartools.util.ToastUtils;

public class MGCommentInputModelRelativeLayout extends RelativeLayout
		implements View.OnClickListener {
	private RelativeLayout mBtnComment;
	private TextView mTvCommentTitle;
	private EditText mEtComment;
	/**
	 * Records whether the box was empty at the last change, so the enabled look and click listener
	 * are applied only on the empty-to-non-empty transition.
	 */
	private boolean mIsEtEmpty = true;
	private OnCommentInputListener mOnCommentInputListener;
	private SquareInfo.CommentTempInfo mCommentTempInfo;
	/**
	 * Once set by setShowable it is never cleared, and hideSoftInput then leaves the bar visible.
	 */
	private boolean showable;

	public MGCommentInputModelRelativeLayout(Context context) {
		super(context);
	}

	public MGCommentInputModelRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MGCommentInputModelRelativeLayout(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setShowable() {
		this.showable = true;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mEtComment = (EditText) findViewById(R.id.et_comment);
		mBtnComment = (RelativeLayout) findViewById(R.id.rl_submit_btn);
		mTvCommentTitle = (TextView) findViewById(R.id.tv_submit_title);
		mEtComment.addTextChangedListener(mTextChangedListener);
		mEtComment.setOnKeyListener(mEtCommentOnKeyListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_submit_btn:
			if (mOnCommentInputListener != null) {
				// Whitespace-only input is rejected here, but the untrimmed text is what gets
				// submitted.
				String commentstr = mEtComment.getText().toString().trim();
				if (TextUtils.isEmpty(commentstr)) {
					ToastUtils.showMsg(getContext(), getResources().getString(
							R.string.comment_context_is_all_blank));
					return;
				}
				mOnCommentInputListener.onCommentSubmit(mCommentTempInfo,
						mEtComment.getText().toString());
				// Clearing the box triggers afterTextChanged with empty text, which disables the
				// button again.
				mEtComment.setText("");
				hideSoftInput();
			}
			break;
		}
	}

	private TextWatcher mTextChangedListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable str) {
			String commentstr = str.toString();
			if (TextUtils.isEmpty(commentstr)) {
				mIsEtEmpty = true;
				mBtnComment
						.setBackgroundResource(R.drawable.drawable_commentinput_default_bg);
				mTvCommentTitle
						.setTextColor(getResources().getColor(
								R.color.fragment_square_gray));
				// With no click listener the submit button ignores taps, so onClick runs only
				// while there is text.
				mBtnComment.setOnClickListener(null);
			} else {
				if(mIsEtEmpty){
					mBtnComment
					.setBackgroundResource(R.drawable.selector_commentinput_submit_bg);
					mTvCommentTitle.setTextColor(0xffffffff);
					mBtnComment.setOnClickListener(MGCommentInputModelRelativeLayout.this);
				}
				mIsEtEmpty = false;
				// Writing the cut text back fires afterTextChanged again; at 140 characters this
				// branch is skipped, so it recurses once. Pasting 150 characters keeps the first
				// 140 and puts the cursor at the end.
				if(commentstr.length()>140){
					mEtComment.setText(commentstr.substring(0, 140));
					mEtComment.setSelection(140);
				}
			}
		}
	};

	private OnKeyListener mEtCommentOnKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean flag = false;
			// No action check is made, so both the key-down and key-up of back are consumed and
			// each calls hideSoftInput.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				hideSoftInput();
				flag = true;
			}
			return flag;
		}
	};

	public boolean hideSoftInput() {
		mEtComment.clearFocus();
		// Returns true only when the bar was visible, after notifying the listener; a hidden bar
		// just loses focus.
		if (this != null && this.getVisibility() == View.VISIBLE) {
			if (mOnCommentInputListener != null) {
				mOnCommentInputListener.onHideSoftInput();
			}
			if (!showable) {
				this.setVisibility(View.GONE);
			}
			return true;
		}
		return false;
	}

	public void showSoftInput(SquareInfo.CommentTempInfo commentTempInfo) {
		this.setVisibility(View.VISIBLE);
		mEtComment.requestFocus();
		setCommentTempInfo(commentTempInfo);
	}

	public void setCommentTempInfo(SquareInfo.CommentTempInfo commentTempInfo) {
		// A reply user id of 0, or one equal to the signed-in user's id, counts as a plain
		// comment; any other id shows the reply prefix, that user's name and a colon as the hint.
		// commentTempInfo must not be null.
		if (commentTempInfo.getReplyuserid() == 0
				|| (GlobalUserInfo.getUserInfo() != null
						&& commentTempInfo.getReplyuserid() == GlobalUserInfo
								.getUserInfo().getUserid())) {
			mEtComment.setHint(getResources().getString(R.string.my_comment));
		} else {
			mEtComment.setHint(getResources().getString(R.string.reply)
					+ commentTempInfo.getReplyusername() + ":");
		}
		mCommentTempInfo = commentTempInfo;
	}

	public void setOnCommentInputListener(
			OnCommentInputListener onCommentInputListener) {
		this.mOnCommentInputListener = onCommentInputListener;
	}

	public static interface OnCommentInputListener {
		public void onCommentSubmit(SquareInfo.CommentTempInfo commentTempInfo,
				String commentstr);

		public void onHideSoftInput();
	}
}
