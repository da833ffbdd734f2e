/*
 * A modal message dialog that neither back nor an outside touch can cancel. Callers set text,
 * title, button labels, listeners and flags through setters, and onCreate builds the views from
 * those values. Setters called after the content has been built do not update the shown views. The
 * one-button flag chooses between two layouts, the login flag swaps the three section backgrounds,
 * and the dialog type chooses the icon. A button without a listener dismisses the dialog; a
 * supplied listener replaces that and must dismiss the dialog itself if needed.
 */
package com.torbezo.trustaccess.ui.vsgcustom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbezo.trustaccess.R;

/**
 * Description:自定义全局消息对话框
 */
public class VsgDialog extends Dialog {

    /**
     * This constructor leaves the type at its default, INFO.
     */
    public VsgDialog(Context context) {
        super(context, R.style.vsg_Dialog_style);
        // Both calls are needed: one blocks back-key cancel, the other blocks touches outside the
        // window.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public VsgDialog(Context context, DialogType dialogType) {
        super(context, R.style.vsg_Dialog_style);
        mDialogType = dialogType;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The one-button layout has no cancel button, which is why the cancel setup below is
        // skipped under the same flag.
        if (mIsOnlyShowOneButton) {
            setContentView(R.layout.vsg_dialog_onebutton);
        } else {
            setContentView(R.layout.vsg_dialog);
        }

        // Both layouts must hold the three background ids, because the casts and lookups assume
        // they exist.
        if (mIsForLogin)
        {
            ((RelativeLayout) findViewById(R.id.title_background)).setBackgroundResource(R.drawable.vsg_login_dialog_title_bg);
            ((RelativeLayout) findViewById(R.id.text_background)).setBackgroundResource(R.drawable.vsg_login_dialog_text_bg);
            ((RelativeLayout) findViewById(R.id.button_background)).setBackgroundResource(R.drawable.vsg_login_dialog_button_bg);
        }

        ImageView iconView = findViewById(R.id.vsg_dialog_icon);
        // Each of the three types sets its own icon over the one in the layout.
        switch (mDialogType) {
            case INFO: {
                iconView.setImageResource(R.mipmap.vsg_dialog_info_icon);
                break;
            }
            case WARNING:
                iconView.setImageResource(R.mipmap.vsg_dialog_warning_icon);
                break;
            case INQUIRY:
                iconView.setImageResource(R.mipmap.vsg_dialog_inquiry_icon);
                break;
            default:
                break;
        }

        TextView textView = findViewById(R.id.vsg_dialog_text);
        // A null text or title keeps whatever the layout defines.
        if (mText != null) {
            textView.setText(mText);
        }

        TextView titleView = findViewById(R.id.vsg_dialog_title);
        if (mTitle != null) {
            titleView.setText(mTitle);
        }

        Button okButton = findViewById(R.id.vsg_dialog_ok);
        // With no listener set, OK just closes the dialog.
        if (mOkListener == null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            // The caller's listener replaces dismissal, so the dialog stays open unless that
            // listener closes it.
            okButton.setOnClickListener(mOkListener);
        }
        if (mOkText != null) {
            okButton.setText(mOkText);
        }

        if (!mIsOnlyShowOneButton) {
            Button cancelButton = findViewById(R.id.vsg_dialog_cancel);
            if (mCancelListener == null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            } else {
                cancelButton.setOnClickListener(mCancelListener);
            }
            if (mCancelText != null) {
                cancelButton.setText(mCancelText);
            }
        }
    }

    public void setOkClickListener(View.OnClickListener okListener) {
        mOkListener = okListener;
    }

    public void setCancelClickListener(View.OnClickListener cancelListener) {
        mCancelListener = cancelListener;
    }

    public void setOkButtonText(String okText) {
        mOkText = okText;
    }

    public void setCancelButtonText(String cancelText) {
        mCancelText = cancelText;
    }

    /**
     * Stores the message text that onCreate shows.
     */
    public void setDialgText(String string) {
        mText = string;
    }

    public void setDialogTitle(String string) {
        mTitle = string;
    }

    public void setForLogin() {
        mIsForLogin = true;
    }

    public void setOnlyShowOneButton() {
        mIsOnlyShowOneButton = true;
    }

    //------------------Private members----------------------------//

    // 对话框类型
    public enum DialogType {
        INFO,    // 普通
        WARNING, // 警告
        INQUIRY  // 询问
    }

    // 对话框类型
    private DialogType mDialogType = DialogType.INFO;
    //登录用的那种主题的
    private boolean mIsForLogin = false;
    //只显示一个按钮
    private boolean mIsOnlyShowOneButton = false;

    //报文
    private String mText;

    //标题
    private String mTitle;

    //确认按钮文字
    private String mOkText;

    //取消按钮文字
    private String mCancelText;

    //ok按钮点击事件
    private View.OnClickListener mOkListener;

    //cancel按钮点击事件
    private View.OnClickListener mCancelListener;
}
