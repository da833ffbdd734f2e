/*
 * Builds a search box with a clear button, a search button and a drop-down list of suggestions,
 * and reports to a SearchViewListener. Each text change toggles the clear icon, rebinds the
 * suggestion adapter, asks the listener to refresh suggestions, and then shows or hides the popup
 * depending on the adapter's count. Picking a suggestion, the keyboard's search action or the
 * search button closes the popup and calls notifyStartSerarching, which passes non-empty input to
 * onSearch and hides the keyboard. Clearing the text reports onSearchReturn.
 */
package com.torbezo.trustaccess.ui.vsgcustom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbezo.trustaccess.R;

public class VsgSearchView extends LinearLayout implements View.OnClickListener {

    private EditText mSearchInput;
    private ImageView mSearchDelete;
    private RelativeLayout mDeleteGroup;
    private RelativeLayout mSearchButton;
    private SearchViewListener mListener;
    /**
     * Suggestion list, inflated apart from this layout and hosted by the popup window. Its width
     * follows the input box when the drop mode is 0.
     */
    private VsgWrapListView mPopSearchView;
    /**
     * Bound to the list on the next non-empty text change, not when set. While it is null, the
     * list keeps whatever adapter it already has.
     */
    private BaseAdapter mAutoCompleteAdapter;
    /**
     * Created lazily by popTips and set back to null by dismissTips, so each showing after a
     * dismissal builds a new window.
     */
    private PopupWindow mPopupWindow;
    private Context mContext;
    /**
     * Read from the editDropMode attribute. Any value other than 0 leaves the list as wide as the
     * widest row it has measured.
     */
    private int mDropMode;

    public void setSearchViewListener(SearchViewListener listener) {
        mListener = listener;
    }

    public void setAutoCompleteAdapter(BaseAdapter adapter) {
        mAutoCompleteAdapter = adapter;
    }

    /**
     * The drop mode is read before inflating so that onLayout can use it. The layout is inflated
     * into this view, so initView finds its children directly.
     */
    public VsgSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.VsgDropEditText, defStyle, 0);
        // Mode 0 makes the tip list as wide as the input box once it is laid out.
        mDropMode = typedArray.getInt(R.styleable.VsgDropEditText_editDropMode, 0);
        typedArray.recycle();

        LayoutInflater.from(context).inflate(R.layout.vsg_search_layout, this);
        initView();
    }

    public VsgSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.VsgDropEditText, 0, 0);
        mDropMode = typedArray.getInt(R.styleable.VsgDropEditText_editDropMode, 0);
        typedArray.recycle();

        LayoutInflater.from(context).inflate(R.layout.vsg_search_layout, this);
        initView();
    }

    private void initView() {
        mSearchInput = (EditText) findViewById(R.id.search_input);
        mSearchDelete = (ImageView) findViewById(R.id.search_delete);
        mDeleteGroup = (RelativeLayout) findViewById(R.id.search_delete_group);
        mSearchButton = (RelativeLayout) findViewById(R.id.search_button);
        // Inflated with no parent because the popup window, not this layout, hosts the list.
        mPopSearchView = (VsgWrapListView) LayoutInflater.from(mContext).inflate(R.layout.search_tips_pop_view, null);

        mSearchButton.setOnClickListener(this);
        mPopSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's toString becomes the input text, and the cursor moves to the end so
                // typing continues after it.
                String text = mPopSearchView.getAdapter().getItem(position).toString();
                mSearchInput.setText(text);
                mSearchInput.setSelection(text.length());
                // setText above has already fired onTextChanged, which may have reopened the
                // popup, so the popup is dismissed afterwards.
                dismissTips();
                notifyStartSerarching(text);
            }
        });

        mDeleteGroup.setOnClickListener(this);
        mSearchInput.addTextChangedListener(new InputEidtChangedListener());
        mSearchInput.setOnClickListener(this);
        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    dismissTips();
                    // The search action passes trimmed text, unlike the search button.
                    notifyStartSerarching(mSearchInput.getText().toString().trim());
                }
                // Every editor action is reported as handled, so actions other than search get no
                // default handling either.
                return true;
            }
        });

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // 在原始布局中设置点出列表的窗口宽度跟输入框一样
        if (changed && mDropMode == 0) {
            mPopSearchView.setListWidth(mSearchInput.getMeasuredWidth());
        }

    }

    private void popTips() {
        if (mPopupWindow == null) {
            // The width wraps the list, whose measured width comes from setListWidth or its widest
            // row. The height is fixed from a dimension resource.
            mPopupWindow = new PopupWindow(mPopSearchView, ViewGroup.LayoutParams.WRAP_CONTENT,
                                           (int) getResources().getDimension(R.dimen.search_pop_window_height));
            // The transparent background keeps the list's own look. Because outside touches are
            // delivered to the window, tapping elsewhere can close it.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(
                                                   getContext(), android.R.color.transparent)));
            mPopupWindow.setOutsideTouchable(true);
        }
        // Anchored directly under this whole view with no offset.
        mPopupWindow.showAsDropDown(this, 0, 0);
    }

    private void dismissTips() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    /**
     * Null or empty text returns here without calling the listener or hiding the keyboard. The
     * argument only decides whether the call happens: onSearch receives the box's current text as
     * typed, untrimmed.
     */
    private void notifyStartSerarching(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }

        if (mListener != null) {
            mListener.onSearch(mSearchInput.getText().toString());
        }

        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context
                                 .INPUT_METHOD_SERVICE);
        // Hides the soft keyboard; a hidden one stays hidden.
        imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.search_button) {
            dismissTips();
            notifyStartSerarching(mSearchInput.getText().toString());
        } else if (id == R.id.search_delete_group) {
            // The disabled icon and state are set here as well, although onTextChanged does the
            // same for empty text.
            mSearchInput.setText("");
            mSearchDelete.setImageResource(R.mipmap.vsg_search_delete_unable);
            mSearchDelete.setEnabled(false);
            // Clearing the text also fires onTextChanged, so onSearchReturn is called twice here.
            if (mListener != null) {
                mListener.onSearchReturn();
            }
        } else if (id == R.id.search_input) {
            // Makes the input focusable again, which onTextChanged checks before it shows
            // suggestions.
            mSearchInput.setFocusable(true);
            mSearchInput.setFocusableInTouchMode(true);
        }
    }

    private class InputEidtChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Any non-empty text, including text made only of spaces, enables the clear button and
            // may show suggestions.
            if (!charSequence.toString().equals("")) {
                mSearchDelete.setImageResource(R.mipmap.vsg_search_delete);
                mSearchDelete.setEnabled(true);

                // 当输入发生变化时，如果提供了自动完成的适配器则进行绑定，以防主动修改了adaper
                if (mAutoCompleteAdapter != null
                        && mPopSearchView.getAdapter() != mAutoCompleteAdapter) {
                    mPopSearchView.setAdapter(mAutoCompleteAdapter);
                }

                // 同时通知请求刷新提示条目
                if (mListener != null) {
                    mListener.onRefreshAutoComplete(charSequence + "");

                    // 通知适配器更新后判断是否有提示，若有则显示
                    if (mSearchInput.isFocusable() && mPopSearchView.getAdapter() != null
                            && mPopSearchView.getAdapter().getCount() != 0) {
                        popTips();
                    } else {
                        dismissTips();
                    }
                }

            } else {
                // Empty text disables the clear button, closes the suggestions and reports
                // onSearchReturn.
                mSearchDelete.setImageResource(R.mipmap.vsg_search_delete_unable);
                mSearchDelete.setEnabled(false);
                dismissTips();
                if (mListener != null) {
                    mListener.onSearchReturn();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Callbacks come from the input's own listeners. onSearch fires for a search,
     * onRefreshAutoComplete fires for each non-empty change, and onSearchReturn fires when the
     * text becomes empty. The adapter's count is read right after onRefreshAutoComplete returns,
     * so the adapter should already be updated by then.
     */
    public interface SearchViewListener {
        void onSearch(String input);

        void onRefreshAutoComplete(String input);

        void onSearchReturn();
    }
}
