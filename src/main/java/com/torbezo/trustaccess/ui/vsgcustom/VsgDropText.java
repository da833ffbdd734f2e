/*
 * Shows a chosen value next to a drop icon. Tapping its click area opens a PopupWindow below
 * itself that lists the entries of a VsgWrapListView. The constructor inflates both layouts and
 * reads the dropSrc, dropMode and dropTextHint attributes, and onFinishInflate binds the child
 * views and applies those values. setAdapter must run before a tap does anything, because it
 * creates the popup. Under the default listener, picking an entry copies that item's toString into
 * the text and closes the popup.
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
import com.torbezo.trustaccess.tools.PublicFun;

public class VsgDropText extends FrameLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    private PopupWindow mPopup;
    private LinearLayout mPopView;
    private RelativeLayout mDropCick;
    private ImageView mDropImage;
    private TextView mText;
    private VsgWrapListView mListView;

    /**
     * mDrawableLeft holds the icon resource, by default R.mipmap.drop. mDropMode chooses whether
     * onLayout sizes the list to this view.
     */
    private int mDrawableLeft = 0, mDropMode;
    private String mHint;

    public VsgDropText(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context,attrs,0);
    }

    public VsgDropText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The popup layout is inflated with no parent, so it stays detached until setAdapter makes
        // it a PopupWindow's content.
        LayoutInflater.from(context).inflate(R.layout.drop_text_layout,this);
        mPopView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.drop_edit_pop_view,null);
        mListView = mPopView.findViewById(R.id.vsg_list_id);
        // The default handler until setListItemClickListener names another.
        mListView.setOnItemClickListener(this);
        // The icon and hint are only stored here. onFinishInflate applies them once the child
        // views have been looked up.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.VsgDropText,defStyleAttr,0);
        mDrawableLeft = array.getResourceId(R.styleable.VsgDropText_dropSrc,R.mipmap.drop);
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

        // The width is reset only when the layout changed and the mode is 0. The list then becomes
        // the measured width plus PublicFun.dp2px(getContext(),10): a 300 px view with that call
        // returning 30 gives 330 px. Other modes keep the list's own width.
        if (changed){
            if (mDropMode == 0){
                mListView.setListWidth(getMeasuredWidth() + PublicFun.dp2px(getContext(),10));
            }
        }
    }

    public void setAdapter(BaseAdapter adapter){
        mListView.setAdapter(adapter);
        // Each call builds a new PopupWindow, so the adapter and the popup are replaced together.
        // The transparent background leaves only the list's own layout visible.
        mPopup = new PopupWindow(mPopView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(),android.R.color.transparent)));

        mPopup.setFocusable(true);
    }

    public String getText(){
        return mText.getText().toString().trim();
    }

    public void setText(String text){
        mText.setText(text);
    }

    /**
     * A non-null listener replaces onItemClick, so the text is not set and the popup is not closed
     * unless that listener does it, for example through dismissPopWindow. Passing null restores
     * the default.
     */
    public void setListItemClickListener(AdapterView.OnItemClickListener listener){
        if (listener == null){
            mListView.setOnItemClickListener(this);
        }
        else {
            mListView.setOnItemClickListener(listener);
        }

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.drop_click){
            if (mPopup == null){
                return;
            }
            // A second tap while the popup is showing closes it instead of reopening it.
            if (mPopup.isShowing()){
                mPopup.dismiss();
                return;
            }
            // The popup is anchored under this view, shifted left by
            // PublicFun.dp2px(getContext(),12) and down 5 pixels.
            mPopup.showAsDropDown(this, -PublicFun.dp2px(getContext(),12),5);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        mText.setText(mListView.getAdapter().getItem(i).toString());
        mPopup.dismiss();
    }

    public void dismissPopWindow(){
        mPopup.dismiss();
    }
}
