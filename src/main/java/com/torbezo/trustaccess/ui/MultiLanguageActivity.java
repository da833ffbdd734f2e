package com.torbezo.trustaccess.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.tools.LanguageManager;
import com.torbezo.trustaccess.tools.PreferenceKeyConfig;

/**
 * 多语言：跟随系统(0) / 简体中文(1) / English(2)，存入 PreferenceKeyConfig。切换后通知 SDK，
 * 并从 InitActivity 重新打开界面，使所有界面以新语言显示。
 */
public class MultiLanguageActivity extends AppCompatBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_language);
        ActionBar actionBar = getSupportActionBar();
        ViewGroup customeView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.common_actionbar_title,
                new LinearLayout(this), false);
        actionBar.setCustomView(customeView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setElevation(0);
        RelativeLayout return_group = (RelativeLayout) customeView.findViewById(R.id.return_group);
        return_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) customeView.findViewById(R.id.common_title)).setText(R.string.multi_language_title);

        RadioGroup languageGroup = (RadioGroup) findViewById(R.id.language_group);
        int language = PreferenceKeyConfig.getLanguage(this);
        languageGroup.check(language == 1 ? R.id.language_chinese
                : language == LanguageManager.LANGUAGE_ENGLISH ? R.id.language_english : R.id.language_follow_system);
        languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int language = checkedId == R.id.language_chinese ? 1
                        : checkedId == R.id.language_english ? LanguageManager.LANGUAGE_ENGLISH : 0;
                if (language == PreferenceKeyConfig.getLanguage(MultiLanguageActivity.this)) {
                    return;
                }
                PreferenceKeyConfig.setLanguage(MultiLanguageActivity.this, language);
                LanguageManager.changeAppLanguage(MultiLanguageActivity.this);
                AuthFunction.setLanguageType(MultiLanguageActivity.this);

                Intent intent = new Intent(MultiLanguageActivity.this, InitActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
