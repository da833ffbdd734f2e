package com.torbezo.trustaccess.ui.vsgcustom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An edit box with a drop list of earlier entries (ConnectFragment's gateway box). It is the drop
 * edit widget of the login user name: same layout, VsgDropEditText attributes and list.
 */
public class VsgDropEditText extends BaseLoginUserNameDropEditText {

    public VsgDropEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
