/*
 * Opens WebViewActivity either on a given page with a title or on an empty screen with an address
 * box. Both shortcuts go through openH5, which puts the URL, mode, title and a display config into
 * the Intent that the activity reads in onCreate.
 */
package com.torbezo.trustaccess.ui.webivew;

import android.content.Context;
import android.content.Intent;

import com.torbezo.trustaccess.ui.webivew.setting.WebViewConfig;

public class H5Helper {

    public static void openSourceH5(Context context, String url, String title) {
        openH5(context, url, WebViewConstants.BROWSER_MODE_REQUEST_SOURCE, title);
    }

    public static void openSourceSearch(Context context) {
        // Search mode passes no URL, because the activity replaces the URL with about:blank in any
        // mode other than page mode.
        openH5(context, "", WebViewConstants.BROWSER_MODE_SEARCH_SOURCE, "");
    }

    public static void openH5(Context context, String url, int mode, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(WebViewConstants.INTENT_PARAM_URL, url);
        intent.putExtra(WebViewConstants.INTENT_PARAM_BROWSER_MODE, mode);
        intent.putExtra(WebViewConstants.INTENT_PARAM_TITLE, title);
        WebViewConfig.Builder builder = new WebViewConfig.Builder();
        // These are the same defaults the activity builds when no config extra arrives: wide
        // viewport and zoom on, with on-screen zoom buttons off.
        builder.setUseWideViewPort(true).setDisplayZoomControls(false).setSupportZoom(true);
        intent.putExtra(WebViewConstants.INTENT_PARAM_CONFIG, builder.created());
        context.startActivity(intent);
    }

}
