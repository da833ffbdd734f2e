/*
 * Shows the privacy/disclaimer page in a WebView that loads a bundled HTML asset chosen by the
 * current language. The activity wraps its base context with LanguageManager so its resources
 * follow the app's language setting. It builds the WebView in code, adds it to a container, and in
 * onDestroy removes it and then destroys it.
 */
package com.torbezo.trustaccess.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.tools.LanguageManager;

public class PrivacyActivity extends AppCompatActivity {

    private WebView web_view;
    private FrameLayout web_view_container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        ActionBar actionBar = getSupportActionBar();
        ViewGroup customeView = (ViewGroup) LayoutInflater.from(this)
                .inflate(R.layout.privacy_actionbar_title, new LinearLayout(this), false);

        // The return row is looked up in the inflated title view itself, before that view is
        // handed to the action bar.
        RelativeLayout return_group = (RelativeLayout) customeView.findViewById(R.id.return_group);
        return_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyActivity.this.finish();
            }
        });

        actionBar.setCustomView(customeView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setElevation(0);

        initView();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the incoming context so this screen's resources use the language chosen in the app
        // rather than only the system one.
        super.attachBaseContext(LanguageManager.attachBaseContext(newBase));
    }

    private void initView() {
        //这里，我们把disclaimer_zh_trustaccess.html放到assets，就用从assets加载
        web_view_container = (FrameLayout) findViewById(R.id.web_view_container);
        // Built in code with the application context, so the WebView holds no reference to this
        // activity.
        web_view = new WebView(getApplicationContext());
        ViewGroup.LayoutParams webView_params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        web_view.setLayoutParams(webView_params);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an outside browser.
        web_view.setWebViewClient(new WebViewClient());
        web_view_container.addView(web_view);

        int now_language = LanguageManager.getNowUseLanguage(PrivacyActivity.this);
        // Only the English setting picks the English file; any other language value loads the
        // Chinese page.
        if (now_language == LanguageManager.LANGUAGE_ENGLISH) {
            web_view.loadUrl("file:///android_asset/disclaimer_en_trustaccess.html");
        } else {
            web_view.loadUrl("file:///android_asset/disclaimer_zh_trustaccess.html");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is taken out of the view tree before destroy(), the order WebView requires
        // for a clean teardown.
        web_view_container.removeAllViews();
        web_view.destroy();
    }
}
