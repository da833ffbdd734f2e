/*
 * Works like VsgGridView: a GridView whose measured height covers every row, so all rows are laid
 * out instead of being fitted into a bounded height.
 */
package com.torbezo.trustaccess.ui.vsgcustom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class VsgNcGridView extends GridView {

    public VsgNcGridView(Context context) {
        super(context);
    }

    public VsgNcGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VsgNcGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VsgNcGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * AT_MOST with a size of Integer.MAX_VALUE >> 2 stays within the MeasureSpec size bits while
     * letting the grid settle on the height its rows require.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with an effectively unbounded height so all rows are shown
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
