/*
 * A TextView that works as a tab with a checked state. A tap calls setChecked(true), so a tap can
 * check the tab but never uncheck it. setChecked tells the listener only when the tab becomes
 * checked, while reset changes the state silently. Every state change calls refreshDrawableState,
 * which runs onCreateDrawableState and adds state_checked while the tab is checked.
 */
package com.melraro.va.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

/**
 * A tab: a TextView (text with its compound picture) that a tap checks. The checked state is
 * drawn through the state_checked drawable state. Only becoming checked by a tap or by
 * setChecked tells the listener; reset changes the state silently.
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
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always true, so tapping a tab that is already checked does nothing.
                setChecked(true);
            }
        });
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        // Returning early means repeated calls with the same value never notify the listener
        // again.
        if (mChecked == checked) {
            return;
        }
        reset(checked);
        if (checked && mListener != null) {
            mListener.onCheckedChanged(this, true);
        }
    }

    /**
     * Sets the state without telling the listener, so two tabs can uncheck each other.
     */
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
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot, which mergeDrawableStates fills with state_checked.
        final int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
