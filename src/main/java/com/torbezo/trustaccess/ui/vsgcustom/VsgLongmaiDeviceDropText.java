/*
 * A variant of the drop-down text field in VsgDropText whose popup content is the list itself,
 * with a fixed height from a dimension resource. The constructor inflates the layouts and reads
 * the shared attributes, and onFinishInflate binds the views and applies those values. setAdapter
 * creates the popup once and reuses it. A tap on the click area toggles the popup directly below
 * this view. No item listener is attached until setListItemClickListener is called; passing null
 * attaches onItemClick, which copies the item's toString into the text and closes the popup.
 */
package com.torbezo.trustaccess.ui.vsgcustom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.torbezo.trustaccess.R;

public class VsgLongmaiDeviceDropText extends FrameLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    private PopupWindow mPopupWindow;
    private LinearLayout mPopView;
    private RelativeLayout mDropCick;
    private ImageView mDropImage;
    private TextView mText;
    private VsgWrapListView mPopSearchView;

    private int mDrawableLeft = 0, mDropMode;
    private String mHint;

    public VsgLongmaiDeviceDropText(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context,attrs,0);
    }

    public VsgLongmaiDeviceDropText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.longmai_drop_text_layout,this);
        // The root of search_tips_pop_view must be a VsgWrapListView, or this cast fails.
        mPopSearchView = (VsgWrapListView) LayoutInflater.from(context).inflate(R.layout.search_tips_pop_view,null);
        // This reuses the VsgDropText styleable.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.VsgDropText,defStyleAttr,0);
        // The icon default differs from VsgDropText's; the hint and mode are read the same way.
        mDrawableLeft = array.getResourceId(R.styleable.VsgDropText_dropSrc,R.mipmap.longmai_device_list_drop);
        mDropMode = array.getInt(R.styleable.VsgDropText_dropMode,0);
        mHint = array.getString(R.styleable.VsgDropText_dropTextHint);
        array.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mText = findViewById(R.id.dropview_text);
        mDropImage = findViewById(R.id.dropview_icon);
        mDropImage.setImageResource(mDrawableLeft);
        mDropCick = findViewById(R.id.drop_click);

        if (!TextUtils.isEmpty(mHint)){
            mText.setHint(mHint);
        }
        mDropCick.setOnClickListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed){
            // In mode 0 the list width matches this view's measured width exactly, with no added
            // margin.
            if (mDropMode == 0){
                mPopSearchView.setListWidth(getMeasuredWidth());
            }
        }
    }

    public void setAdapter(BaseAdapter adapter){
        mPopSearchView.setAdapter(adapter);
        // The popup is created only on the first call. Later calls swap the adapter and reapply
        // the background and the outside-touch setting to the same window.
        if(mPopupWindow == null) {
            mPopupWindow = new PopupWindow(mPopSearchView, ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) (getResources().getDimension(R.dimen.longmai_search_pop_window_height)));
        }
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(),android.R.color.transparent)));
        // With a background set, a touch outside the popup closes it.
        mPopupWindow.setOutsideTouchable(true);
    }

    public String getText(){
        return mText.getText().toString().trim();
    }

    public void setText(String text){
        mText.setText(text);
    }

    public void setListItemClickListener(AdapterView.OnItemClickListener listener){
        if (listener == null){
            mPopSearchView.setOnItemClickListener(this);
        }
        else {
            mPopSearchView.setOnItemClickListener(listener);
        }

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.drop_click){
            if (mPopupWindow == null){
                return;
            }
            if (mPopupWindow.isShowing()){
                mPopupWindow.dismiss();
                return;
            }
            // With no offset, the popup's left edge lines up with this view's left edge, directly
            // under it.
            mPopupWindow.showAsDropDown(this, 0,0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Uses the adapter's item at the tapped position, so an adapter whose getItem(2) returns
        // "Device B" shows "Device B".
        mText.setText(mPopSearchView.getAdapter().getItem(i).toString());
        mPopupWindow.dismiss();
    }

    public void dismissPopWindow(){
        mPopupWindow.dismiss();
    }
}
