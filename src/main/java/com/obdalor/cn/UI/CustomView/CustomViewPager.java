/*
 * A flag decides whether the pager reacts to touches at all. While it is false both touch hooks
 * return false, so the events go to the children or the parent.
 */
package com.obdalor.cn.UI.CustomView;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** A view pager whose swiping can be turned off (pages then change only through setCurrentItem). */
public class CustomViewPager extends ViewPager {
    private boolean scrollEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The parent's intercept logic runs only while enabled. Short-circuiting skips it entirely
        // when disabled.
        return scrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.onTouchEvent(ev);
    }
}
