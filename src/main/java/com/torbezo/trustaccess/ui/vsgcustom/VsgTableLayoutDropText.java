/*
 * Shows a text field with a drop icon that opens a popup list of choices beneath it. Attributes
 * set the icon, the hint and the drop mode, and mode 0 sizes the list to this view's width on each
 * layout change. setAdapter binds the list and creates the popup; clicks on the drop area do
 * nothing until it has run. After that, each click toggles the popup, and a picked item's text
 * fills the field when this view's own item listener is in use.
 */
package com.torbezo.trustaccess.ui.vsgcustom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbezo.trustaccess.R;

public class VsgTableLayoutDropText extends FrameLayout implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private int mDrawableLeft;
    private TextView mText;
    private ImageView mDropImage;
    private RelativeLayout mDropCick;
    /**
     * Null until setAdapter runs, and each call replaces it with a new window.
     */
    private PopupWindow mPopup;
    private LinearLayout mPopView;
    private VsgWrapListView mListView;
    private String mHint;
    private int mDropMode;


    public VsgTableLayoutDropText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The view's own layout is inflated into it here, so onFinishInflate can find the children.
     * The popup content is inflated with no parent because the window hosts it.
     */
    public VsgTableLayoutDropText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.vsg_tablelayout_drop_text_layout, this);
        mPopView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.
                   longmai_drop_text_pop_view, null);
        mListView = (VsgWrapListView) mPopView.findViewById(R.id.vsg_list_id);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.VsgDropText, defStyle, 0);
        // The drop icon has a default when unset; the mode sets the list width.
        mDrawableLeft = typedArray
                        .getResourceId(
                            R.styleable.VsgDropText_dropSrc,
                            R.mipmap.longmai_device_list_drop);
        mDropMode = typedArray.getInt(R.styleable.VsgDropText_dropMode, 0);
        // May be null when the attribute is absent, in which case onFinishInflate keeps the
        // layout's own hint.
        mHint = typedArray.getString(R.styleable.VsgDropText_dropTextHint);
        typedArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mText = (TextView) findViewById(R.id.dropview_text);
        mDropImage = (ImageView) findViewById(R.id.dropview_icon);
        mDropImage.setImageResource(mDrawableLeft);
        mDropCick = (RelativeLayout) findViewById(R.id.drop_click);
        if (!TextUtils.isEmpty(mHint)) {
            mText.setHint(mHint);
        }

        //点击事件
        mDropCick.setOnClickListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && mDropMode == 0) {
            mListView.setListWidth(getMeasuredWidth());
        }
    }

    public void setAdapter(BaseAdapter adapter) {
        mListView.setAdapter(adapter);
        mPopup = new PopupWindow(mPopView, LinearLayout.LayoutParams.WRAP_CONTENT,
                                 LinearLayout.LayoutParams.WRAP_CONTENT);
        mPopup.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(),
                                     android.R.color.transparent)));
        // A focusable popup takes input focus and closes on a touch outside it or the back key.
        mPopup.setFocusable(true);
    }

    /**
     * Returns trimmed text, so a value made only of spaces reads as empty.
     */
    public String getText() {
        return mText.getText().toString().trim();
    }

    public void setText(String name) {
        mText.setText(name);
    }


    /**
     * Passing null installs this view's own handler, which copies the item's text into the field
     * and closes the popup. No item listener is set at all until this method is called.
     */
    public void setListItemClickListener(AdapterView.OnItemClickListener listener) {
        if (listener == null) {
            mListView.setOnItemClickListener(this);
        } else {
            mListView.setOnItemClickListener(listener);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.drop_click) {
            if (mPopup == null)
                // still null, you have to use setAdapter() to initialize popup
            {
                return;
            }
            if (mPopup.isShowing()) {
                mPopup.dismiss();
            } else {
                // Opens directly below this whole view with no offset.
                mPopup.showAsDropDown(this, 0, 0);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The picked item's toString becomes the field text.
        mText.setText(mListView.getAdapter().getItem(position).toString());
        mPopup.dismiss();
    }

    public void dismissPopWindow() {
        mPopup.dismiss();
    }


}
