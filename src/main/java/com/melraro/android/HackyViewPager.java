/*
 * Wraps ViewPager's intercept check so that the pointer error is logged instead of crashing, and
 * the event counts as not intercepted.
 */
package com.melraro.android;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for pages zoomed by PhotoViewAttacher. A pinch that ends while the pager intercepts
 * can hand it a pointer index that is already gone, and ViewPager then throws
 * IllegalArgumentException; such an event is dropped instead.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Returning false leaves the event to the child page, as if the pager had not
            // intercepted it.
            return false;
        }
    }
}
