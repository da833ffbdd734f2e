/*
 * Shows a modal progress dialog for a software update, with a title, a progress bar, a percentage,
 * a count out of 100 and a cancel button. The title, cancel text and cancel listener setters only
 * store values that onCreate applies, so they must be called before the dialog is first shown.
 * setProgressValue updates the views directly and does nothing until onCreate has created them.
 */
package com.torbezo.trustaccess.ui.vsgcustom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbezo.trustaccess.R;

public class VsgSoftWareUpdateDialog extends Dialog {

    private ProgressBar mUpdateProcess;

    private TextView mProcessValue1;
    private TextView mProcessValue2;

    private String mTitle;
    private String mCancelText;
    private View.OnClickListener mCancelListener;

    public VsgSoftWareUpdateDialog(Context context) {
        super(context, R.style.vsg_Dialog_style);
        // The back key and outside touches do not close the dialog; only the cancel button can.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vsg_software_update_dialog);

        TextView tv_title = (TextView) findViewById(R.id.text_title);
        if (mTitle != null) {
            tv_title.setText(mTitle);
        }

        mUpdateProcess = (ProgressBar) findViewById(R.id.update_process);
        mUpdateProcess.setProgress(0);
        mUpdateProcess.setMax(100);

        mProcessValue1 = (TextView) findViewById(R.id.process_value1);
        mProcessValue2 = (TextView) findViewById(R.id.process_value2);

        Button cancel = (Button) findViewById(R.id.vsg_dialog_cancel);
        // A custom listener replaces the default dismiss, so it must close the dialog itself if
        // that is wanted.
        if (mCancelListener == null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            cancel.setOnClickListener(mCancelListener);
        }

        if (mCancelText != null) {
            cancel.setText(mCancelText);
        }

    }

    public void setCancelClickListener(View.OnClickListener onClickListener) {
        mCancelListener = onClickListener;
    }

    public void setCancelButtonText(String text) {
        mCancelText = text;
    }

    public void setDialogTitle(String title) {
        mTitle = title;
    }

    public void setDialogTitle(int titleId) {
        mTitle = getContext().getString(titleId);
    }

    /**
     * Expects 0 to 100 to match the bar's maximum; for example, 42 shows "42%" and "42/100".
     */
    public void setProgressValue (int value) {

        if (mUpdateProcess != null) {
            mUpdateProcess.setProgress(value);
        }

        if (mProcessValue1 != null) {
            mProcessValue1.setText(value + "%");
        }

        if (mProcessValue2 != null) {
            mProcessValue2.setText(value + "/100");
        }
    }

}
