package com.torbezo.trustaccess.ui.vsgcustom;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbezo.trustaccess.R;

/**
 * Short warning toast: the warning icon beside the message, in the middle of the screen.
 */
public class VsgWarningToast {

    public static void showImageToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        View view = LayoutInflater.from(context).inflate(R.layout.vsg_warning_toast, null);
        ((ImageView) view.findViewById(R.id.warning_toast_icon)).setImageResource(R.mipmap.vsg_dialog_warning_icon);
        ((TextView) view.findViewById(R.id.warning_toast_text)).setText(text);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
