/*
 * A dialog that back and outside touches cannot cancel, showing a privacy notice whose policy
 * phrase is colored and clickable. onCreate sets the title, wires the accept and decline buttons,
 * then rebuilds the notice as a SpannableString. Tapping the phrase starts PrivacyActivity. Each
 * button dismisses the dialog unless a listener was set before the dialog was created; that
 * listener then replaces the action.
 */
package com.torbezo.trustaccess.ui.vsgcustom;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.ui.PrivacyActivity;

public class VsgPrivacyDialog extends Dialog {

    private View.OnClickListener mOkListener;        //ok确认
    private View.OnClickListener mCancelListener;    //cancel取消

    /**
     * Kept to read resources and to start PrivacyActivity from the span's click.
     */
    private Context mContext;

    public VsgPrivacyDialog(Context context){
        super(context,R.style.vsg_Dialog_style);
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.vsg_privacy_dialog);

        TextView contentView = findViewById(R.id.vsg_dialog_text);
        if (contentView != null){
            // This plain text is replaced further down by the styled version of the same string.
            contentView.setText(R.string.check_privacy_tips);
        }

        TextView title = findViewById(R.id.vsg_dialog_title);
        if (title != null){
            title.setText(R.string.check_privacy_title_reminder);
        }

        Button okBtn = (Button) findViewById(R.id.vsg_dialog_ok);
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


        Button cancelBtn = (Button) findViewById(R.id.vsg_dialog_decline);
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


        //设置字体显示的效果
        String privacyTips = mContext.getResources().getString(R.string.check_privacy_tips);
        // indexOf finds only the first occurrence. For example, with tips "Read our Privacy
        // Policy" and key "Privacy Policy", position is 9 and both spans cover characters 9 to 23.
        String findKey = mContext.getResources().getString(R.string.check_privacy_policy_key);
        int position = privacyTips.indexOf(findKey);

        SpannableString spannableString = new SpannableString(privacyTips);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(mContext.getResources().getColor(R.color.colorPrimary));
        //设置字体颜色
        spannableString.setSpan(foregroundColorSpan,position,
                position + findKey.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        //设置点击
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(mContext, PrivacyActivity.class);
                mContext.startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {

                // Not calling super.updateDrawState means the link color is not applied and there
                // is no underline, so the ForegroundColorSpan color shows.
                ds.setUnderlineText(false);
            }
        },position,position + findKey.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // A transparent highlight avoids a colored box over the phrase when it is tapped.
        contentView.setHighlightColor(Color.TRANSPARENT);
        // Without LinkMovementMethod, the TextView does not pass taps to the ClickableSpan.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setText(spannableString);

    }

    public void setOkClickListener(View.OnClickListener listener){
        mOkListener = listener;
    }

    public void setCancelClickListener(View.OnClickListener listener){
        mCancelListener = listener;
    }

}
