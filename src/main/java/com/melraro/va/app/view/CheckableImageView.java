package com.melraro.va.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

/**
 * A tab: a text with its picture that stays checked once tapped. A change of the checked state
 * by tap or setChecked is told to the listener; reset changes it quietly.
 */
public class CheckableImageView extends TextView implements Checkable {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(TextView view, boolean checked);
	}

	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

	private boolean mChecked;
	private OnCheckedChangeListener mListener;

	public CheckableImageView(Context context) {
		this(context, null);
	}

	public CheckableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void setChecked(boolean checked) {
		if (checked != mChecked) {
			reset(checked);
			if (mListener != null) {
				mListener.onCheckedChanged(this, checked);
			}
		}
	}

	/** Sets the checked state without telling the listener. */
	public void reset(boolean checked) {
		mChecked = checked;
		refreshDrawableState();
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	public boolean performClick() {
		setChecked(true);
		return super.performClick();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}
}
