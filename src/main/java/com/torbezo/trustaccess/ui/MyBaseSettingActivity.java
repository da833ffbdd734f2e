package com.torbezo.trustaccess.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.tools.PreferenceKeyConfig;

/**
 * 基本设置：开机自动连接、网络切换后自动连接隧道、断开后重新登录，各是一个开关，直接写入 PreferenceKeyConfig。
 */
public class MyBaseSettingActivity extends AppCompatBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_base_setting);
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
        ((TextView) customeView.findViewById(R.id.common_title)).setText(R.string.base_setting_title);

        Switch bootAutoStart = (Switch) findViewById(R.id.boot_auto_start_switch);
        bootAutoStart.setChecked(PreferenceKeyConfig.IsBootAutoStart(this));
        bootAutoStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceKeyConfig.setBootAutoStart(MyBaseSettingActivity.this, isChecked);
            }
        });

        Switch autoStart = (Switch) findViewById(R.id.auto_start_switch);
        autoStart.setChecked(PreferenceKeyConfig.IsAutoStart(this));
        autoStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceKeyConfig.setAutoStart(MyBaseSettingActivity.this, isChecked);
                // 与 ConnectFragment 一样，把设置同步给 SDK
                VSGService.getInstance().setNetworkChangedAutoConnectNc(isChecked);
            }
        });

        Switch disconnectLoginAgain = (Switch) findViewById(R.id.disconnect_login_again_switch);
        disconnectLoginAgain.setChecked(PreferenceKeyConfig.IsDisconnectLoginAgain(this));
        disconnectLoginAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceKeyConfig.setDisconnectLoginAgain(MyBaseSettingActivity.this, isChecked);
            }
        });
    }
}
