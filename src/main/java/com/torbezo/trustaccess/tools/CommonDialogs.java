/*
 * Shows at most one warning dialog through a static reference: showErrorDialog dismisses any
 * earlier one and builds a new dialog whose two buttons both clear the authentication error in
 * AuthStateManager and dismiss it, the cancel button first opening LogActivity.
 */
package com.torbezo.trustaccess.tools;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.ui.LogActivity;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDialog;

public class CommonDialogs {
    /**
     * The one dialog currently shown through this class, or null when none is.
     */
    private static VsgDialog mErrorDialog;

    public static void showErrorDialog(String msg , final Context context){
        // Dismissing the previous dialog first keeps repeated errors from stacking dialogs.
        hideErrorDialog();
        mErrorDialog = new VsgDialog(context, VsgDialog.DialogType.WARNING);
        mErrorDialog.setForLogin();
        mErrorDialog.setDialogTitle(context.getString(R.string.vsg_dialog_common_tilte));
        mErrorDialog.setDialgText(msg);
        mErrorDialog.setCancelButtonText(context.getString(R.string.show_log));
        mErrorDialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthStateManager.getStateManager().clearAuthError();
                hideErrorDialog();
            }
        });
        mErrorDialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button carries the show-log label and opens the log screen from the
                // context passed to showErrorDialog.
                Intent it=new Intent(context, LogActivity.class);
                context.startActivity(it);
                AuthStateManager.getStateManager().clearAuthError();
                hideErrorDialog();
            }
        });
        mErrorDialog.show();
    }
    private static void hideErrorDialog(){
        /*
         *  mErrorDialog 对话框弹出前检测一下是否已经存在如果有就直接取消掉
         */
        if(mErrorDialog != null){
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }
    }
}
