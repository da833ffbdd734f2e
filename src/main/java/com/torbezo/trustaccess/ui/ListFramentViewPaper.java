/*
 * A ViewPager whose swipe paging can be switched off; it is off from construction until
 * setDisableSroll(false) is called. While it is off, both touch methods return false, so the pager
 * neither takes touches from its child pages nor pages by dragging. setCurrentItem is not
 * overridden and still works.
 */
package com.torbezo.trustaccess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ListFramentViewPaper extends ViewPager {

    private boolean mDisableSroll = true;

    public ListFramentViewPaper(Context context) {
        super(context);
    }

    public ListFramentViewPaper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisableSroll(boolean mDisableSroll) {
        this.mDisableSroll = mDisableSroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(mDisableSroll) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(mDisableSroll) {
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }
}
