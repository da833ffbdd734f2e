/*
 * onCreate inflates the layout, sizes the image to four fifths of the screen width from the first
 * frame's pixel size, and starts its frame animation. setText keeps the text in a field so it can
 * be set before the dialog is created, and also writes it to the view when that view exists.
 */
package com.torbezo.trustaccess.ui.vsgcustom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.logic.TrustAccessApp;

/**
 * A blocking animated loading dialog. The notice text is shown only when the two-argument
 * constructor is called with haveText true.
 */
public class VsgProgress extends Dialog{

    private ImageView mImageView;
    private TextView mNoticeInfo;
    private AnimationDrawable mAnimation;
    private String mText;
    private boolean mHaveText = false;

    private Context mContext;

    public VsgProgress(Context context){
        super(context,R.style.vsg_progress_style);
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        mContext = context;

    }

    public VsgProgress(Context context, boolean haveText){
        super(context,R.style.vsg_progress_style);
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        mHaveText = haveText;
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    private void initView() {
        this.setContentView(R.layout.vsg_progress_dialog);
        mNoticeInfo = findViewById(R.id.progress_notice_info);
        mImageView = findViewById(R.id.progress_iv);
    }

    private void initData() {
        // The frame drawable set as the background is read back below and cast to
        // AnimationDrawable, so this resource must be an animation list.
        mImageView.setBackgroundResource(R.drawable.vsgprogress_waitingbar_frame);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // With inScaled false, the bitmap keeps the resource's raw pixel size, unaffected by
        // screen density.
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.vsgprogress_waiting_bar_1, opt);
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int windowWidth = metrics.widthPixels;

        // Fits the frame to 4/5 of the window width while keeping its ratio. A 600x100 bitmap on a
        // 1080 px window gives a target of 864, a scale of about 0.694, and an 864x144 image.
        float scale = bitmap.getWidth() / (windowWidth / 5.0F * 4.0F);
        ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
        lp.width = (int) (bitmap.getWidth() / scale);
        lp.height = (int) (bitmap.getHeight() / scale);
        mImageView.setLayoutParams(lp);
        mImageView.setMaxHeight(windowWidth / 5);
        mImageView.setMaxWidth(windowWidth);

        mAnimation = (AnimationDrawable) mImageView.getBackground();

        // Posting defers the start until after the current message, when the view is attached;
        // starting directly during onCreate can leave the animation on its first frame.
        mImageView.post(new Runnable() {
            @Override
            public void run() {
                mAnimation.start();
            }
        });

        if (mHaveText) {
            mNoticeInfo.setVisibility(View.VISIBLE);
            if(mText != null)
                mNoticeInfo.setText(mText);
        } else {
            mNoticeInfo.setVisibility(View.GONE);
        }
    }

    public void setText(String text){
        mText = text;
        if (mNoticeInfo != null) {
            mNoticeInfo.setText(text);
        }
    }

    /**
     * Resolves the id through the app context, so the string is stored for onCreate as well as
     * shown now.
     */
    public void setText(int res){
        mText = TrustAccessApp.getContext().getString(res);
        if (mNoticeInfo != null) {
            mNoticeInfo.setText(res);
        }
    }
}
