package com.torbezo.trustaccess.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.tools.PreferenceKeyConfig;
import com.torbezo.trustaccess.ui.vsgcustom.VsgLongmaiDeviceDropText;

/**
 * 高级设置：龙脉 USB key 设备型号，从下拉列表选择后存入 PreferenceKeyConfig。
 */
public class MyAdvanceSettingActivity extends AppCompatBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_advance_setting);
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
        ((TextView) customeView.findViewById(R.id.common_title)).setText(R.string.advance_setting_title);

        final VsgLongmaiDeviceDropText longmaiDevice = (VsgLongmaiDeviceDropText) findViewById(R.id.longmai_device);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.longmai_devices));
        longmaiDevice.setAdapter(adapter);
        longmaiDevice.setListItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String device = adapter.getItem(position);
                if (PreferenceKeyConfig.setLongmaiDevice(MyAdvanceSettingActivity.this, device)) {
                    longmaiDevice.setText(device);
                }
                longmaiDevice.dismissPopWindow();
            }
        });
        String device = PreferenceKeyConfig.getLongmaiDevice(this);
        if (device != null) {
            longmaiDevice.setText(device);
        }
    }
}
