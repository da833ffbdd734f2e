/*
 * Hosts a WebView in one of two modes chosen by the launching Intent. Page mode shows a titled
 * toolbar and loads the given URL at once; search mode shows an address box and loads only what
 * the user types. onCreate keeps a fixed order: read the extras, bind the views, create and attach
 * the WebView, apply settings, then attach the clients. The settings and client steps need the
 * WebView to exist, and the WebView is placed into a container found while binding the views.
 * Inside the view, only links whose scheme starts with http are followed, and back steps through
 * page history before the screen closes.
 */
package com.torbezo.trustaccess.ui.webivew;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.logic.KeyBoardUtils;
import com.torbezo.trustaccess.ui.webivew.setting.WebViewConfig;

public class WebViewActivity extends AppCompatActivity {

    private static final String TAG = "WebViewActivity";

    private WebView mWebView;

    private ProgressBar mProgressBar;

    private FrameLayout mWebViewContent;

    private String mUrl;

    private String mTitle;

    /**
     * Page mode is the default, used when the Intent carries no mode extra.
     */
    private int mBrowserMode = WebViewConstants.BROWSER_MODE_REQUEST_SOURCE;

    /**
     * Comes from the caller's Intent, or is built with defaults in initWebSetting when that extra
     * is absent.
     */
    private WebViewConfig mConfig;

    private Toolbar mToolbar;
    private TextView toolbarTitle;

    private FrameLayout mFlTitleCotent;

    private RelativeLayout mRlSearchContent;
    private RelativeLayout mRlSearch;
    private EditText mEdSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        getIntentData();
        initView();
        initWebView();
        initWebSetting();
        initWebClient();

        // In search mode nothing loads here; the WebView stays empty until startSearch.
        if (mBrowserMode == WebViewConstants.BROWSER_MODE_REQUEST_SOURCE) {
            loadUrl();
        }
    }

    /**
     * Fills mUrl, mTitle, mBrowserMode and mConfig from the extras. With no Intent, all four keep
     * their field defaults.
     */
    private void getIntentData() {
        Log.i(TAG, "enter getIntentData");
        Intent intent = getIntent();
        if (intent == null) {
            Log.e(TAG, "enter getIntentData failed, caused by intent is null!");
            return;
        }
        mUrl = intent.getStringExtra(WebViewConstants.INTENT_PARAM_URL);
        // A missing or empty URL becomes about:blank, so page mode always has something to load.
        if (TextUtils.isEmpty(mUrl)) {
            mUrl = "about:blank";
        }
        mTitle = intent.getStringExtra(WebViewConstants.INTENT_PARAM_TITLE);
        // Null is turned into an empty string; initView and onReceivedTitle test for emptiness to
        // decide whether the page's own title may fill the toolbar.
        if (TextUtils.isEmpty(mTitle)) {
            mTitle = "";
        }
        mBrowserMode = intent.getIntExtra(WebViewConstants.INTENT_PARAM_BROWSER_MODE, WebViewConstants.BROWSER_MODE_REQUEST_SOURCE);
        // Any mode other than page mode discards the passed URL. For example, mode 1 from
        // openSourceSearch ends up with about:blank.
        if (mBrowserMode != WebViewConstants.BROWSER_MODE_REQUEST_SOURCE) {
            mUrl = "about:blank";
        }
        // This is null when the extra is missing; initWebSetting then supplies a default.
        mConfig = (WebViewConfig) intent.getSerializableExtra(WebViewConstants.INTENT_PARAM_CONFIG);
    }

    /**
     * Must run before initWebView, which adds the WebView to mWebViewContent found here.
     */
    private void initView() {
        mWebViewContent = findViewById(R.id.flWebViewContent);
        mProgressBar = findViewById(R.id.progress);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        mToolbar = findViewById(R.id.toolbar);
        mFlTitleCotent = findViewById(R.id.flTitleCotent);

        mRlSearchContent = findViewById(R.id.rlSearchContent);
        mRlSearch = findViewById(R.id.rlSearch);
        mEdSearch = findViewById(R.id.edSearch);

        // The bar stays hidden until onProgressChanged reports a load below 100.
        mProgressBar.setVisibility(View.GONE);

        // The keyboard's search action and a tap on the search button both submit the typed
        // address.
        mEdSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                    return true;
                }
                return false;
            }
        });

        mRlSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before finishing so that the keyboard opened for search
                // mode does not stay on screen.
                KeyBoardUtils.hideKeyBoard(WebViewActivity.this, mEdSearch);
                finish();
            }
        });

        if (mBrowserMode == WebViewConstants.BROWSER_MODE_REQUEST_SOURCE) {
            mFlTitleCotent.setVisibility(View.VISIBLE);
            mRlSearchContent.setVisibility(View.GONE);
            // With an empty title, onReceivedTitle fills the toolbar with the page's own title.
            if (!TextUtils.isEmpty(mTitle)) {
                toolbarTitle.setText(mTitle);
            }
        } else {
            mFlTitleCotent.setVisibility(View.GONE);
            mRlSearchContent.setVisibility(View.VISIBLE);
            // Search mode opens the keyboard on the address box at once.
            KeyBoardUtils.openKeyBoard(this, mEdSearch);
        }
    }

    private void startSearch() {
        KeyBoardUtils.hideKeyBoard(WebViewActivity.this, mEdSearch);

        String url = mEdSearch.getText().toString();
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, R.string.webview_search_empty_resource_url, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            Toast.makeText(this, R.string.webview_search_error_resource_url, Toast.LENGTH_SHORT).show();
            return;
        }
        mUrl = url;
        loadUrl();
    }

    /**
     * The view is added only if the container is still empty; otherwise the new WebView stays
     * detached. resumeTimers restarts the layout and JavaScript timers, which are global to the
     * process and are paused in onDestroy.
     */
    private void initWebView() {
        mWebView = new WebView(this);
        if (mWebViewContent != null && mWebViewContent.getChildCount() == 0) {
            mWebViewContent.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mWebView.resumeTimers();
        }
    }

    /**
     * Copies each field of mConfig onto the WebView's settings. Without a config it builds the
     * same defaults that H5Helper sends.
     */
    private void initWebSetting() {
        if (mConfig == null) {
            WebViewConfig.Builder builder = new WebViewConfig.Builder();
            builder.setUseWideViewPort(true).setDisplayZoomControls(false).setSupportZoom(true); // 默认缩放
            mConfig = builder.created();
        }

        WebSettings webSettings = mWebView.getSettings();

        webSettings.setJavaScriptEnabled(mConfig.javaScriptEnabled);
        webSettings.setGeolocationEnabled(mConfig.geolocationEnabled);
        webSettings.setNeedInitialFocus(mConfig.needInitialFocus);
        webSettings.setSupportMultipleWindows(mConfig.supportMultipleWindows);
        webSettings.setLayoutAlgorithm(mConfig.layoutAlgorithm);
        webSettings.setAllowContentAccess(mConfig.allowContentAccess);
        webSettings.setAllowFileAccess(mConfig.allowFileAccess);
        webSettings.setUseWideViewPort(mConfig.useWideViewPort);
        webSettings.setLoadWithOverviewMode(mConfig.loadWithOverviewMode);
        webSettings.setSupportZoom(mConfig.supportZoom);
        webSettings.setBuiltInZoomControls(mConfig.builtInZoomControls);
        webSettings.setDisplayZoomControls(mConfig.displayZoomControls);
        webSettings.setLoadsImagesAutomatically(mConfig.loadsImagesAutomatically);
        webSettings.setBlockNetworkLoads(mConfig.blockNetworkLoads);
        webSettings.setBlockNetworkImage(mConfig.blockNetworkImage);
        webSettings.setDefaultTextEncodingName(mConfig.defaultTextEncodingName);
        webSettings.setDefaultFontSize(mConfig.defaultFontSize);
        webSettings.setDefaultFixedFontSize(mConfig.defaultFixedFontSize);
        webSettings.setMinimumFontSize(mConfig.minimumFontSize);
        webSettings.setMinimumLogicalFontSize(mConfig.minimumLogicalFontSize);
        webSettings.setTextZoom(mConfig.textZoom);
        webSettings.setCacheMode(mConfig.cacheMode);
        webSettings.setMixedContentMode(mConfig.mixedContentMode);
        webSettings.setMediaPlaybackRequiresUserGesture(mConfig.mediaPlaybackRequiresUserGesture);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(mConfig.javaScriptCanOpenWindowsAutomatically);

        webSettings.setDatabaseEnabled(mConfig.databaseEnabled);
        webSettings.setDomStorageEnabled(mConfig.domStorageEnabled);

        // Empty strings are skipped, so the WebView keeps its own user agent and font families
        // instead of having them set to blank.
        if (!TextUtils.isEmpty(mConfig.userAgentString)) {
            webSettings.setUserAgentString(mConfig.userAgentString);
        }

        if (!TextUtils.isEmpty(mConfig.cursiveFontFamily)) {
            webSettings.setCursiveFontFamily(mConfig.cursiveFontFamily);
        }

        if (!TextUtils.isEmpty(mConfig.standardFontFamily)) {
            webSettings.setStandardFontFamily(mConfig.standardFontFamily);
        }

        if (!TextUtils.isEmpty(mConfig.sansSerifFontFamily)) {
            webSettings.setSansSerifFontFamily(mConfig.sansSerifFontFamily);
        }

        if (!TextUtils.isEmpty(mConfig.fixedFontFamily)) {
            webSettings.setFixedFontFamily(mConfig.fixedFontFamily);
        }

        if (!TextUtils.isEmpty(mConfig.fantasyFontFamily)) {
            webSettings.setFantasyFontFamily(mConfig.fantasyFontFamily);
        }

        // These setters exist only from API 23 and API 26, so the version checks keep older
        // devices from calling them. Safe browsing is turned on whatever mConfig says.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webSettings.setOffscreenPreRaster(mConfig.offscreenPreRaster);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(true);
        }
    }

    private void initWebClient() {
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar is hidden at 100 and shows the current percentage otherwise, so each new
                // load makes it reappear.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                // A title passed by the caller wins; the page's own title is used only when none
                // was given.
                if (!TextUtils.isEmpty(mTitle)) {
                    return;
                }

                toolbarTitle.setText(title);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (TextUtils.isEmpty(url)) {
                    return true;
                }
                return !(url.startsWith("http") || url.startsWith("https"));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                String url = req.getUrl().toString();
                if (TextUtils.isEmpty(url)) {
                    return true;
                }
                return !(url.startsWith("http") || url.startsWith("https"));
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load instead of proceeding, so a page with a
                // certificate problem does not display.
                handler.cancel();
            }
        });
    }

    /**
     * Does nothing if the WebView has not been created. It is called from onCreate in page mode
     * and from startSearch.
     */
    private void loadUrl() {
        if (mWebView == null) {
            return;
        }
        mWebView.loadUrl(mUrl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no history left, the screen hides the keyboard and closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            } else {
                KeyBoardUtils.hideKeyBoard(this, mEdSearch);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Loading is stopped and both clients are dropped so that no callback touches this
        // activity's views. Timers are paused, and then the view is detached and freed.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            mWebView.pauseTimers();
            // Taken out of the layout before it is destroyed, so nothing holds the destroyed view.
            mWebViewContent.removeView(mWebView);
            mWebView.destroy();
        }
    }
}
