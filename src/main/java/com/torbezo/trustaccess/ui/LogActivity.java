/*
 * Shows a screen whose custom action bar offers going back and sending the SDK log by email.
 * Sending builds an ACTION_SEND intent addressed to the support contact, with the app version in
 * the subject and the log attached through a content URI, and lets the user pick the app from a
 * chooser.
 */
package com.torbezo.trustaccess.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.data.FileContentProvider;
import com.torbezo.trustaccess.sdks.VSGService;

import java.io.File;

public class LogActivity extends AppCompatBaseActivity {

    /**
     * Sole recipient of the log email.
     */
    public final static String CONTACT_EMAIL = "support@vendor.example";
    private String filePathFile;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);


        ActionBar actionBar = getSupportActionBar();

        // Inflated against a throwaway LinearLayout so the root gets layout params without being
        // attached, then set as the action bar's custom view.
        ViewGroup actionBarTitle = (ViewGroup) LayoutInflater.from(this)
                .inflate(R.layout.log_actionbar_title, new LinearLayout(this), false);

        TextView debugFile = (TextView) actionBarTitle.findViewById(R.id.debug_file);
        debugFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendDebugFile();
            }
        });

        RelativeLayout returnGroup = (RelativeLayout) actionBarTitle.findViewById(R.id.return_group);

        returnGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        actionBar.setCustomView(actionBarTitle);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setElevation(0.0f);
        // Path of debug.txt in the app-specific external files directory, where the SDK log that
        // is attached to the email lives unless another log path was set.
        filePathFile = getExternalFilesDir(null) + File.separator + "debug.txt";
    }

    private void sendDebugFile() {
        File file = new File(VSGService.getInstance().getSdkLogPath());
        // The SDK log is both checked and attached. Sending is offered only when it exists and is
        // non-empty; otherwise a toast is shown.
        if(file.exists() && file.length() != 0) {
            // Stays empty if the package lookup fails, and the subject is then formatted with an
            // empty version.
            String appVersion = "";
            try {
                PackageManager packageManager = getPackageManager();
                PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
                appVersion = packInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{CONTACT_EMAIL});
            // The subject resource is used as a format string, with the version as its argument.
            intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.log_mail_subject), appVersion));
            intent.setType("text/plain");

            // The attachment is passed as a URI built from the log's folder and file name rather
            // than as a raw file path.
            intent.putExtra(Intent.EXTRA_STREAM, FileContentProvider.createContentUri(file.getParent(),
                    file.getName()));

            // The user picks the mail app from the chooser each time, under a title taken from a
            // string resource.
            startActivity(Intent.createChooser(intent, getString(R.string.send_log)));
        } else {
            Toast.makeText(this, R.string.empty_log, Toast.LENGTH_SHORT).show();
        }
    }

}
