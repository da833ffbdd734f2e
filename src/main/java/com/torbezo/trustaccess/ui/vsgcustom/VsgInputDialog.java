/*
 * A dialog that asks for one line of input, with a title, a message, an optional error line and
 * OK/Cancel buttons. The setters only store values in fields, and onCreate copies them into the
 * views when the dialog is first created, so most setters must be called before it is shown. Only
 * setDialgErrorText also updates a view that already exists. Each button dismisses the dialog
 * unless a listener was given, and that listener then replaces the default action.
 */
package com.torbezo.trustaccess.ui.vsgcustom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torbezo.trustaccess.R;

public class VsgInputDialog extends Dialog {

    private View.OnClickListener mOkListener;        //ok确认
    private View.OnClickListener mCancelListener;    //cancel取消
    private String mOkText;    //Button text
    private String mCancelText;    //Button text
    private String mTitle;
    private String mText;
    private String mErrorText;
    /**
     * Set by setDialgErrorText, so an error given before creation is still shown by onCreate.
     */
    private boolean mErrorTextViewVisibe;
    private TextView mErrorTextView;
    private String mInputText;
    private String mInputHintText;
    private boolean mInputTypeUsePassword = false;
    private EditText mEditTextView;

    public VsgInputDialog(Context context){
        super(context,R.style.vsg_Dialog_style);
        // Neither back nor a touch outside closes the dialog, so it closes only through a button
        // action or a dismiss call.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.vsg_input_dialog);

        TextView title = findViewById(R.id.vsg_dialog_title);
        if (mTitle != null){
            title.setText(mTitle);
        }

        mErrorTextView = findViewById(R.id.vsg_error_text);
        // Without the flag, the error view keeps the visibility set in the layout.
        if(mErrorTextViewVisibe) {
            mErrorTextView.setVisibility(View.VISIBLE);
            mErrorTextView.setText(mErrorText);
        }

        TextView content = findViewById(R.id.vsg_show_text);
        if (mText != null){
            content.setText(mText);
        }

        mEditTextView = findViewById(R.id.vsg_input_edit);
        if (mInputHintText != null){
            mEditTextView.setHint(mInputHintText);
        }

        if(mInputText != null) {
            mEditTextView.setText(mInputText);
        }

        // Sets a numeric password type: a digits-only keyboard and masked input. When the flag is
        // false, the layout's input type stays.
        if(mInputTypeUsePassword) {
            mEditTextView.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD|InputType.TYPE_CLASS_NUMBER);
        }

        Button okBtn = (Button) findViewById(R.id.vsg_dialog_ok);
        // A given listener fully replaces the dismiss action, so it must call dismiss itself for
        // the dialog to close.
        if (mOkListener == null) {
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        } else {
            okBtn.setOnClickListener(mOkListener);
        }
        if (mOkText != null){
            okBtn.setText(mOkText);
        }


        Button cancelBtn = (Button) findViewById(R.id.vsg_dialog_cancel);
        if (mCancelListener == null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        } else {
            cancelBtn.setOnClickListener(mCancelListener);
        }
        if (mCancelText != null){
            cancelBtn.setText(mCancelText);
        }

    }

    public void setOkClickListener(View.OnClickListener listener){
        mOkListener = listener;
    }

    public void setCancelClickListener(View.OnClickListener listener){
        mCancelListener = listener;
    }

    public void setOkButtonText(String okText) {
        mOkText = okText;
    }

    public void setCancelButtonText(String cancelText) {
        mCancelText = cancelText;
    }

    /**
     * Works before or after onCreate: with no view yet, the text waits in the fields. The flag is
     * never cleared, so the error line stays visible once set.
     */
    public void setDialgErrorText(String text) {
        mErrorTextViewVisibe = true;
        mErrorText = text;

        if(mErrorTextView != null) {
            mErrorTextView.setVisibility(View.VISIBLE);
            mErrorTextView.setText(mErrorText);
        }
    }

    public void setDialgHintInputText(String text) {
        mInputHintText = text;
    }

    public void setDialgText(String text) {
        mText = text;
    }

    public void setDialgInputText(String text) {
        mInputText = text;
    }

    public void setDialogTitle(String title) {
        mTitle = title;
    }

    public void setInputTypeUsePassword(boolean inputTypeUsePassword) {
        mInputTypeUsePassword = inputTypeUsePassword;
    }

    /**
     * Returns null until onCreate has found the field. After that, leading and trailing spaces are
     * removed, so "  12 " gives "12".
     */
    public String getDialogInput() {
        if(mEditTextView != null) {
            return mEditTextView.getText().toString().trim();
        }

        return null;
    }
}
