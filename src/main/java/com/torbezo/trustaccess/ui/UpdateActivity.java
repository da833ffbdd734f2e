/*
 * Settings screen for software updates. Tapping the check row starts an UpdateManager check. A
 * switch shows and stores the auto-check preference held by PreferenceKeyConfig. Activity results
 * and permission results are passed on to EasyPermissionHelper after the default handling.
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
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.logic.UpdateManager;
import com.torbezo.trustaccess.tools.PreferenceKeyConfig;
import com.zyq.easypermission.EasyPermissionHelper;

public class UpdateActivity extends AppCompatBaseActivity {

    private static final String TAG = UpdateActivity.class.getSimpleName();

    private static final String CHECK_UPDATE_KEY = "check_software_update";
    /**
     * Public key name for the auto-check setting.
     */
    public static final String AUTO_CHECK_UPDATE_KEY = "auto_check_software_update";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_settings_softwareupdate);

        ActionBar actionBar = getSupportActionBar();
        ViewGroup customView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.common_actionbar_title, new LinearLayout(this), false);
        actionBar.setCustomView(customView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setElevation(0);

        // Looked up through the activity, after the custom title view has been set on the action
        // bar.
        RelativeLayout return_group=findViewById(R.id.return_group);
        return_group.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView common_title = findViewById(R.id.common_title);
        common_title.setText(R.string.software_update);

        RelativeLayout check_software_update = findViewById(R.id.check_software_update);
        check_software_update.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A new UpdateManager is made for each tap.
                new UpdateManager(UpdateActivity.this).checkUpdate();
            }
        });

        Switch auto_check_software_update = findViewById(R.id.auto_check_software_update);
        // The switch starts from the stored preference.
        auto_check_software_update.setChecked(PreferenceKeyConfig.IsAutoCheckSoftwareUpdate(this));
        auto_check_software_update.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // onClick runs after the switch has toggled, so the value stored is the new state.
                PreferenceKeyConfig.setAutoCheckSoftwareUpdate(UpdateActivity.this,auto_check_software_update.isChecked());
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item closes the screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on after the default handling.
        EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed on together with this activity.
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults,this);
    }
}
