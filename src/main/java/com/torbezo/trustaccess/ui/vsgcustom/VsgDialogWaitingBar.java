/*
 * A waiting dialog that cannot be cancelled, showing a frame animation and an optional line of
 * text. The constructor fixes whether the text line is visible. onCreate inflates the layout,
 * starts the animation and applies any stored text. setText may be called before or after
 * creation: it always stores the text and updates the view only once the view exists, so text set
 * early is shown by initData.
 */
package com.torbezo.trustaccess.ui.vsgcustom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.logic.TrustAccessApp;

/**
 * Description: 自定义进度对话框
 */
public class VsgDialogWaitingBar extends Dialog
{

    /**
     * 构造方法
     */
    public VsgDialogWaitingBar(Context context, boolean haveText)
    {
        super(context, R.style.vsg_Dialog_style);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        mHaveText = haveText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    /**
     * 初始化视图
     */
    private void initView()
    {
        setContentView(R.layout.vsg_dialog_waitingbar);
        mNoticeInfo = findViewById(R.id.progress_notice_info);
        mImageView = findViewById(R.id.progress_iv);
    }

    /**
     * 初始化数据
     */
    private void initData()
    {
        mImageView.setBackgroundResource(R.drawable.vsgdialog_waitingbar_frame);
        mAnimation = (AnimationDrawable) mImageView.getBackground();
        // Starting is posted to the view's message queue, so it runs after the current onCreate
        // pass rather than during it.
        mImageView.post(new Runnable()
        {
            @Override
            public void run()
            {
                mAnimation.start();
            }
        });
        if (mHaveText)
        {
            mNoticeInfo.setVisibility(View.VISIBLE);
            // A null mText leaves the layout's default text in place.
            if (mText != null)
            {
                mNoticeInfo.setText(mText);
            }
        }
        else
        {
            // GONE also frees the line's space in the layout.
            mNoticeInfo.setVisibility(View.GONE);
        }
    }

    /**
     * 设置文本
     */
    public void setText(String text)
    {
        mText = text;

        if (null != mNoticeInfo)
        {
            mNoticeInfo.setText(text);
        }
    }

    public void setText(int id)
    {
        // The id is resolved through the app context into a String, so initData can show it even
        // when this is called before creation.
        mText = TrustAccessApp.getContext().getString(id);

        if (null != mNoticeInfo)
        {
            mNoticeInfo.setText(id);
        }
    }

    // 是否显示文字
    private boolean mHaveText = false;

    // 文字
    private String mText;

    // 文字控件
    private TextView mNoticeInfo;

    // 等待动画显示图片
    private ImageView mImageView;

    // 框架动画
    private AnimationDrawable mAnimation;
}
