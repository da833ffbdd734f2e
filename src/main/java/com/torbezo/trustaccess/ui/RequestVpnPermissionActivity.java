/*
 * Gets the user's VPN consent and starts the tunnel through VSGService. VpnService.prepare returns
 * an intent when consent is still needed; that system dialog is launched and its answer comes back
 * in onActivityResult. A null intent means consent already exists, so the result handler is called
 * directly with RESULT_OK. The activity finishes on every path.
 */
package com.torbezo.trustaccess.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.Toast;

import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.tools.LanguageManager;

public class RequestVpnPermissionActivity extends Activity {
    /**
     * Request code that ties the consent dialog's answer to its handling in onActivityResult.
     */
    private final int PREPARE_VPN_SERVICE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareVPNService();
    }

    private void prepareVPNService() {
        Intent intent;
        try {
            intent = VpnService.prepare(this);
        } catch (IllegalStateException e) {
            Toast.makeText(getApplicationContext(), "不支持VpnService", Toast.LENGTH_SHORT).show();
            // Here and after the no-vpn toast below there is nothing to wait for, so it finishes.
            finish();
            return;
        }

        if (intent != null) {
            try {
                startActivityForResult(intent, PREPARE_VPN_SERVICE);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), "不支持vpn", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            // Calling the handler directly reuses the same start-and-finish path as a granted
            // dialog.
            onActivityResult(PREPARE_VPN_SERVICE, RESULT_OK, null);
        }
    }

    @Override
    protected void attachBaseContext(Context baseContext) {
        super.attachBaseContext(LanguageManager.attachBaseContext(baseContext));
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            case PREPARE_VPN_SERVICE:
                // A refused dialog only finishes, with no tunnel started.
                if (result == RESULT_OK) {
                    VSGService.getInstance().startNCTunnel(this, null);
                }
                finish();
                break;
            default:
                super.onActivityResult(request, result, data);
        }
    }
}
