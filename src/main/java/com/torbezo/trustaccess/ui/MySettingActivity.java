/*
 * Builds the settings menu: a custom action-bar title, a back row, and rows that each open another
 * screen (basic settings, language, password change, advanced settings, software update). It reads
 * the current language once to label the language row. It hides the password-change row unless the
 * shared auth state says the user is online and the user profile allows password reset for
 * password-type login. All wiring, including that visibility and the language label, is done only
 * in onCreate.
 */
package com.torbezo.trustaccess.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.tools.LanguageManager;

public class MySettingActivity extends AppCompatBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_settings);
        ActionBar actionBar = getSupportActionBar();
        // Inflating against a throwaway LinearLayout with attachToRoot false lets the title
        // layout's own layout attributes be applied without adding it to any parent; the action
        // bar becomes its parent below.
        ViewGroup customeView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.common_actionbar_title,
                new LinearLayout(this), false);
        actionBar.setCustomView(customeView);
        // setDisplayOptions replaces every display flag with this one, so only the custom view is
        // shown and the default title and home icon are turned off.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setElevation(0);

        RelativeLayout return_group = (RelativeLayout) findViewById(R.id.return_group);
        return_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MySettingActivity.this.finish();
            }
        });

        TextView common_title = (TextView) findViewById(R.id.common_title);
        // The shared title layout is reused across screens, so each screen sets its own title text
        // here.
        common_title.setText(R.string.settings);

        RelativeLayout base_setting = (RelativeLayout) findViewById(R.id.base_setting);
        base_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MySettingActivity.this, MyBaseSettingActivity.class);
                startActivity(intent);
            }
        });

        RelativeLayout multi_language = (RelativeLayout) findViewById(R.id.multi_language);
        multi_language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MySettingActivity.this, MultiLanguageActivity.class);
                startActivity(intent);
            }
        });
        TextView multi_language_show = (TextView) findViewById(R.id.multi_language_show);
        // The language row only shows the active language; picking a new one happens on the
        // MultiLanguageActivity screen.
        int now_language = LanguageManager.getNowUseLanguage(MySettingActivity.this);
        // A value of 1 shows the Chinese label; every other value, including any other language
        // the manager may return, falls back to "English".
        multi_language_show.setText(now_language == 1 ? "简体中文" : "English");

        RelativeLayout modify_password = (RelativeLayout) findViewById(R.id.modify_password);
        modify_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MySettingActivity.this, PwdChangeActivity.class);
                startActivity(intent);
            }
        });

        // 当前连接上，且当前需要认证方式有密码且用户名密码认证方式可修改密码时，显示修改密码
        AuthStateManager authStateManager = AuthStateManager.getStateManager();
        UserProfile userProfile = UserProfile.getUserProfile();
        // All three checks must hold; for example, a user who is online with a password login type
        // but has reset disabled gets the row hidden (GONE, so it takes no space).
        boolean is_pwd_modify_enable =
                (authStateManager.getUserState() == AuthStateManager.UserState.ON_LINE) &&
                        (userProfile.getIntergrationUserType(UserProfile.INTERGRATION_USER_TYPE.USER_TYPE_PASSWORD)) &&
                        (userProfile.isEnablePasswordReset());
        if (is_pwd_modify_enable) {
            modify_password.setVisibility(View.VISIBLE);
        } else {
            modify_password.setVisibility(View.GONE);
        }

        RelativeLayout advanced_setting = (RelativeLayout) findViewById(R.id.advanced_setting);
        advanced_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MySettingActivity.this, MyAdvanceSettingActivity.class);
                // The intent carries this fixed action string in addition to the explicit target
                // class; the class alone still decides which activity starts.
                intent.setAction("startadvancesettingfromsetting");
                startActivity(intent);
            }
        });

        RelativeLayout software_update = (RelativeLayout) findViewById(R.id.software_update);
        software_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MySettingActivity.this, UpdateActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Handles the standard home/up item by closing the screen; any other item is passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }
}
