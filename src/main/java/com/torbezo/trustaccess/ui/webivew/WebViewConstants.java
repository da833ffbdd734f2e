/*
 * Holds the Intent extra keys and mode values shared by H5Helper, which writes them, and
 * WebViewActivity, which reads them. Any mode value other than 0 gives search mode.
 */
package com.torbezo.trustaccess.ui.webivew;

public class WebViewConstants {

    public static final String INTENT_PARAM_URL = "intent_param_url";
    public static final String INTENT_PARAM_CONFIG = "intent_param_config";
    public static final String INTENT_PARAM_BROWSER_MODE = "intent_param_browser_mode";
    public static final String INTENT_PARAM_TITLE = "intent_param_title";

    public static final int BROWSER_MODE_REQUEST_SOURCE = 0;
    public static final int BROWSER_MODE_SEARCH_SOURCE = 1;
}
