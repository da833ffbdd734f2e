package com.torbezo.trustaccess.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torbezo.trustaccess.tools.LanguageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions passed in the intent extra and finishes with RESULT_OK once all are
 * granted. It keeps asking while any is denied, and finishes with RESULT_CANCELED once the system
 * no longer shows the prompt for a denied one.
 */
public class RequestPermissionsActivity extends Activity {
    public static final String REQUESTPERMISSIONKEY = "requestpermissionactionkey";
    private String[] mPermissions;
    private List<String> mPermissionList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPermissions = getIntent().getStringArrayExtra(REQUESTPERMISSIONKEY);
        if (null != mPermissions && mPermissions.length > 0) {
            checkPermissons();
        } else {
            // A missing or empty list counts as nothing to ask for.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context baseContext) {
        super.attachBaseContext(LanguageManager.attachBaseContext(baseContext));
    }

    private void checkPermissons() {
        mPermissionList.clear();
        for (int i = 0; i < mPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, mPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(mPermissions[i]);
            }
        }
        if (mPermissionList.isEmpty()) {
            setResult(RESULT_OK);
            finish();
        } else {
            // Only the permissions not yet granted are requested, always under request code 0.
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                // Checks again after each answer, so denied permissions are asked for again until
                // granted or the system stops showing the prompt ("don't ask again").
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                            && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        finish();
                        return;
                    }
                }
                checkPermissons();
                break;
            default:
                break;
        }
    }
}
