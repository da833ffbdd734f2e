/*
 * Pairs an authentication type from VsgDataSource with the Android View that shows it, so callers
 * can keep the two together and read or replace either one through plain getters and setters.
 */
package com.torbezo.trustaccess.ui.authview;

import android.view.View;

import com.torbezo.trustaccess.data.VsgDataSource;

/**
 * 用于保存控件视图和控件类型
 */
public class AuthViewBean
{

    // 控件类型
    private VsgDataSource.AuthType authType;

    // 控件视图
    private View authView;


    public VsgDataSource.AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(VsgDataSource.AuthType authType) {
        this.authType = authType;
    }

    public View getAuthView() {
        return authView;
    }

    public void setAuthView(View authView) {
        this.authView = authView;
    }
}
