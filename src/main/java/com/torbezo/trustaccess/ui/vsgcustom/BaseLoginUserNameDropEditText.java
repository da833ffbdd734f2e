/*
 * A compound login field: an EditText next to a drop-down area that toggles a popup list of
 * entries. The constructor stores the icon, drop mode and hint attributes, and onFinishInflate
 * applies them to the child views it looks up. The popup exists only after setAdapter, so taps on
 * the drop area do nothing until then. With the built-in item listener, picking an entry copies
 * its toString into the field and closes the popup. In drop mode 0, each changed layout resizes
 * the list to the view's width plus 10 dp.
 */
package com.torbezo.trustaccess.ui.vsgcustom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.tools.NameLengthFilter;
import com.torbezo.trustaccess.tools.PublicFun;

/**
 * Description:登录的账号的自定义控件
 */
public class BaseLoginUserNameDropEditText extends FrameLayout implements
        View.OnClickListener ,
        AdapterView.OnItemClickListener
{
    /**
     * There is no single-argument constructor, so creating the view needs an AttributeSet, as when
     * it is inflated from XML.
     */
    public BaseLoginUserNameDropEditText(Context context, AttributeSet attrs){
        this(context,attrs,0);
    }

    public BaseLoginUserNameDropEditText(Context context, AttributeSet attrs,int defStyle){
        super(context, attrs, defStyle);
        // The popup content is inflated with no parent because a PopupWindow shows it, not this
        // view's hierarchy.
        LayoutInflater.from(context).inflate(R.layout.drop_edit_layout,this);
        mPopView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.drop_edit_pop_view,null);
        mListView = mPopView.findViewById(R.id.vsg_list_id);


        // 属性依次为：下拉图标、下拉模式、提示文字
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.VsgDropEditText,defStyle,0);
        // Without the attributes, the icon falls back to R.mipmap.drop and the mode to 0, which
        // turns on width matching in onLayout.
        mDrawableLeft = a.getResourceId(R.styleable.VsgDropEditText_editDropIcon,R.mipmap.drop);
        mDropMode = a.getInt(R.styleable.VsgDropEditText_editDropMode, 0);
        mHint = a.getString(R.styleable.VsgDropEditText_editHint);
        // The values have already been copied into fields, so the TypedArray can be released here.
        a.recycle();
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mDropCick = findViewById(R.id.drop_click);
        mEditText = findViewById(R.id.dropview_edit);
        mDropImage = findViewById(R.id.dropview_image);
        mEditText.setSelectAllOnFocus(true);
        // setFilters replaces any existing filters, so a NameLengthFilter with limit 64 becomes
        // the only input filter.
        NameLengthFilter lengthFilter =new NameLengthFilter(64);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = lengthFilter;
        mEditText.setFilters(filters);

        mDropImage.setImageResource(mDrawableLeft);
        if(!TextUtils.isEmpty(mHint)){
            mEditText.setHint(mHint);
        }
        mDropCick.setOnClickListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(changed){
            if(mDropMode == 0  ){
                // Runs only on layouts that changed, keeping the list width in step with this
                // view's measured width plus 10 dp converted by PublicFun.dp2px.
                mListView.setListWidth( getMeasuredWidth() + PublicFun.dp2px(getContext(),10));
            }
        }
    }

    /**
     * Each call builds a new PopupWindow around the same list. The transparent background and
     * focusable setting let the popup take input focus while it is shown.
     */
    public void setAdapter(BaseAdapter adapter){
        mListView.setAdapter(adapter);
        mAdapter = adapter;
        mPopup = new PopupWindow(mPopView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mPopup.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(),android.R.color.transparent)));
        mPopup.setFocusable(true);
    }

    public String getText(){
        // Leading and trailing whitespace is stripped from the returned account name.
        return mEditText.getText().toString().trim();
    }

    public void setText(String text){
        mEditText.setText(text);
    }

    /**
     * Passing null installs this view's own onItemClick, which fills the field and closes the
     * popup; a non-null listener replaces that behaviour completely.
     */
    public void setListItemClickListener(AdapterView.OnItemClickListener listener){
        if(null == listener){
            mListView.setOnItemClickListener(this);
        }else{
            mListView.setOnItemClickListener(listener);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.drop_click){
            if(null == mPopup){
                return;
            }

            // A tap toggles the popup. It opens below this view, shifted 12 dp left and 5 px down.
            if(mPopup.isShowing()){
                mPopup.dismiss();
            }else{
                mPopup.showAsDropDown(this,-(PublicFun.dp2px(getContext(),12)),5);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Relies on the adapter item's toString for the text, and on mPopup created by setAdapter.
        mEditText.setText(mListView.getAdapter().getItem(position).toString());
        mPopup.dismiss();
    }

    public BaseAdapter getAdapter(){
        return mAdapter;
    }

    public void setHint(String hint)
    {
        // Until onFinishInflate has run, mEditText is null and the hint is dropped; the editHint
        // attribute covers that early case.
        if (null != mEditText)
        {
            mEditText.setHint(hint);
        }
    }


    /*inner variable*/
    private LinearLayout mPopView;
    private PopupWindow mPopup;
    private VsgWrapListView  mListView;
    private RelativeLayout mDropCick;
    private EditText  mEditText;
    private ImageView mDropImage;
    private int    mDrawableLeft;
    private int    mDropMode;
    private BaseAdapter mAdapter;
    private String mHint;
}
