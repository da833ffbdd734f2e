/*
 * Shows or hides the soft keyboard for a given view through the system InputMethodManager, and
 * does nothing for a null view.
 */
package com.torbezo.trustaccess.logic;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyBoardUtils {

    /**
     * open the virtual keyboard
     * @param context
     * @param et
     */
    public static void openKeyBoard(Context context, final View et) {
        if (et != null) {
            final InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Posted to the view's message queue, so the focus request and showSoftInput run only
            // after work already queued for that view.
            et.post(new Runnable() {
                @Override
                public void run() {
                    et.requestFocus();
                    imm.showSoftInput(et, 0);
                }
            });
        }
    }

    /**
     * hide the virtual keyboard
     * @param context
     * @param et
     */
    public static void hideKeyBoard(Context context, View et) {
        if (et != null) {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // The view's window token tells the input method which window's keyboard to hide.
            imm.hideSoftInputFromWindow(et.getWindowToken(),
                    InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }
    }

}
