/*
 * A GridView that always measures itself tall enough for all its rows, instead of taking a bounded
 * height that scrolls.
 */
package com.torbezo.trustaccess.ui.vsgcustom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class VsgGridView extends GridView {

    public VsgGridView(Context context) {
        super(context);
    }

    public VsgGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VsgGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VsgGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Integer.MAX_VALUE >> 2 fits within the size bits that a MeasureSpec leaves after its two
     * mode bits. AT_MOST lets the grid take only the height its rows need.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with an effectively unbounded height so all rows are shown
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
