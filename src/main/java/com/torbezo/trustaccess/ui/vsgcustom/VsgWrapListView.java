package com.torbezo.trustaccess.ui.vsgcustom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that takes the width of its widest child, or a set width if that is larger, so a popup
 * can size to its content.
 */
public class VsgWrapListView extends ListView {

    private int mWidth = 0;
    public VsgWrapListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VsgWrapListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The height from the normal ListView measure is kept, and only the width is replaced.
        int height = getMeasuredHeight();

        // measureChild will truncate the childwidth and so on, so you can't use the width and height that returned by View.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        for(int i=0; i<getChildCount(); i++) {
            int childWidth = getChildAt(i).getMeasuredWidth();
            // mWidth only grows, so it keeps the largest width seen across passes and any width
            // set through setListWidth.
            mWidth = Math.max(mWidth, childWidth);
        }

        // must call this method, or the result will fail at some times.
        setMeasuredDimension(mWidth, height);
    }


    /**
     * Sets the starting width; a wider child still widens the list at the next measure.
     */
    protected void setListWidth(int width) {
        mWidth = width;
    }
}
