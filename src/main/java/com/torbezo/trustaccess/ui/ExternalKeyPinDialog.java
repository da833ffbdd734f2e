/*
 * A DialogFragment that reads two flags and a key type from its arguments bundle and hands the
 * building of the dialog to a registered callback. Both registerReturnCallback and setArguments
 * must be called before the framework calls onCreateDialog, since that method uses the callback
 * and the bundle without null checks.
 */
package com.torbezo.trustaccess.ui;

import android.app.DialogFragment;
import android.os.Bundle;

import com.torbezo.trustaccess.ui.vsgcustom.VsgInputDialog;

public class ExternalKeyPinDialog extends DialogFragment {
    /**
     * Keys for the arguments bundle; a missing key reads as false for the booleans and 0 for the
     * type.
     */
    public static final String EXTERNALKEYPINDIALOG_ISERROR = "externalkeypindialog_iserror";
    public static final String EXTERNALKEYPINDIALOG_ISFORCHECKLOOP = "externalkeypindialog_isforcheckloop";
    public static final String EXTERNALKEYPINDIALOG_EXTERNALKEYTYPE = "externalkeypindialog_externalkeytype";

    // Return Callback
    private ExternalKeyPinDialog.OnCreateDialogReturn mOnCreateDialogReturn;

    private boolean mIsError;
    private boolean mIsForCheckLoop;
    private int mExternalkeytype;


    /**
     * Implemented by the host; builds the actual VsgInputDialog from the three argument values.
     */
    public interface OnCreateDialogReturn {
        public VsgInputDialog createExternalKeyPinDialog(boolean isForCheckLoop, boolean isError, int externalkeytype);
    }

    public ExternalKeyPinDialog(){
    }

    public void registerReturnCallback(ExternalKeyPinDialog.OnCreateDialogReturn onCreateDialogReturn){
        mOnCreateDialogReturn = onCreateDialogReturn;
    }

    @Override
    public VsgInputDialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        mIsError = arguments.getBoolean(EXTERNALKEYPINDIALOG_ISERROR);
        mIsForCheckLoop = arguments.getBoolean(EXTERNALKEYPINDIALOG_ISFORCHECKLOOP);
        mExternalkeytype = arguments.getInt(EXTERNALKEYPINDIALOG_EXTERNALKEYTYPE);

        // The callback takes isForCheckLoop before isError, the reverse of the order in which they
        // are read above.
        return mOnCreateDialogReturn.createExternalKeyPinDialog(mIsForCheckLoop, mIsError, mExternalkeytype);
    }
}
