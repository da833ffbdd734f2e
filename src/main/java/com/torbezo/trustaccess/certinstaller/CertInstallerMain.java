/*
 * Lets the user pick a PKCS#12 file, give it a name and a password, and install it as a local
 * certificate. The picker result is read into mP12 in onActivityResult. install() then checks, in
 * order, that bytes were read, that the name and password pass the PublicFun checks, that the name
 * is unused in both key directories, and that the native parser accepts the password. The
 * certificate's DER decides between the SM2 and RSA directories. On success the p12 and its
 * password are written there, a certificate-table row is added, and RESULT_OK is returned.
 */
package com.torbezo.trustaccess.certinstaller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.tools.CertInfo.CertType;
import com.torbezo.trustaccess.tools.PublicFun;
import com.torbezo.trustaccess.ui.AppCompatBaseActivity;
import com.torbezo.trustaccess.ui.vsgcustom.VsgWarningToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 安装本地 PKCS#12 证书：选择 p12 文件，输入证书名和密码，校验通过后把 p12 和密码存入
 * CredentialHelper 的本地证书目录，并在证书表中增加一行；成功时返回 RESULT_OK。
 */
public class CertInstallerMain extends AppCompatBaseActivity {
    /**
     * Ties the picker started from the file field to the result handled in onActivityResult.
     */
    private static final int REQUEST_PICK_P12 = 1;

    private TextView mFileText;
    private EditText mNameEdit;
    private EditText mPasswordEdit;
    /**
     * Bytes of the last file that was read successfully; null until a file is picked or after a
     * read fails, and install() treats null as no file chosen.
     */
    private byte[] mP12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert_installer);

        ActionBar actionBar = getSupportActionBar();
        // Inflated against a throwaway LinearLayout with attachToRoot false, so layout params
        // resolve without attaching the view; the action bar then hosts it as its custom view.
        ViewGroup customeView = (ViewGroup) LayoutInflater.from(this)
                .inflate(R.layout.common_actionbar_title, new LinearLayout(this), false);
        actionBar.setCustomView(customeView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setElevation(0);
        RelativeLayout return_group = customeView.findViewById(R.id.return_group);
        return_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) customeView.findViewById(R.id.common_title)).setText(R.string.cert_install_title);

        mFileText = findViewById(R.id.cert_install_file);
        mNameEdit = findViewById(R.id.cert_install_name);
        mPasswordEdit = findViewById(R.id.cert_install_password);
        mFileText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any MIME type with CATEGORY_OPENABLE, so every file the content resolver can
                // stream is offered; nothing checks the file type here.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, REQUEST_PICK_P12);
            }
        });
        Button install = findViewById(R.id.cert_install_button);
        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                install();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other requests, cancelled picks and results without a URI are ignored, and
        // any earlier selection stays in place.
        if (requestCode != REQUEST_PICK_P12 || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Copies in 4 KB chunks until read returns -1 at end of stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            mP12 = out.toByteArray();
            mFileText.setText(uri.getLastPathSegment());
        } catch (IOException | NullPointerException | SecurityException e) {
            mP12 = null;
            VsgWarningToast.showImageToast(this, getString(R.string.cert_install_file_unreadable));
        }
    }

    private void install() {
        // The name is trimmed but the password is not, so leading or trailing spaces stay part of
        // the password.
        String name = mNameEdit.getText().toString().trim();
        String password = mPasswordEdit.getText().toString();
        if (mP12 == null) {
            VsgWarningToast.showImageToast(this, getString(R.string.cert_install_no_file));
            return;
        }
        if (!PublicFun.isValidCertName(name)) {
            VsgWarningToast.showImageToast(this, getString(R.string.cert_install_invalid_name));
            return;
        }
        if (!PublicFun.isValidPassword(password)) {
            VsgWarningToast.showImageToast(this, getString(R.string.cert_install_invalid_password));
            return;
        }
        // The key type is only known after parsing, so the name must be free in both directories;
        // for example, a name already used by an RSA certificate is refused for a new SM2 one.
        if (new File(CredentialHelper.LOCAL_RSA_P12_PATH, name).exists()
                || new File(CredentialHelper.LOCAL_SM2_P12_PATH, name).exists()) {
            VsgWarningToast.showImageToast(this, getString(R.string.cert_install_name_exists));
            return;
        }
        // Parses the in-memory bytes (null path); a null result gets the wrong-password message
        // whatever the parser's reason was.
        byte[] der = CredentialHelper.pkcs12Cert(null, mP12, password);
        if (der == null) {
            VsgWarningToast.showImageToast(this, getString(R.string.cert_install_wrong_password));
            return;
        }
        String subject = CredentialHelper.certSubject(der);
        CertType type = CredentialHelper.isSm2Cert(der) ? CertType.LOCAL_SM2 : CertType.LOCAL_RSA;
        String certDir = type == CertType.LOCAL_SM2 ? CredentialHelper.LOCAL_SM2_P12_PATH : CredentialHelper.LOCAL_RSA_P12_PATH;
        String passwordDir = type == CertType.LOCAL_SM2 ? CredentialHelper.LOCAL_SM2_P12PASSWORD_PATH : CredentialHelper.LOCAL_RSA_P12PASSWORD_PATH;
        PublicFun.checkPath(certDir);
        PublicFun.checkPath(passwordDir);
        String certPath = certDir + File.separator + name;
        // Short-circuit order: a null subject stops before any write, and a failed p12 write skips
        // the password write; on any failure the p12 path is deleted so the name can be reused.
        if (subject == null || !PublicFun.writeFile(certPath, mP12)
                || !PublicFun.writeFile(passwordDir + File.separator + name, password.getBytes())) {
            PublicFun.deleteFile(new File(certPath));
            VsgWarningToast.showImageToast(this, getString(R.string.cert_install_failed));
            return;
        }
        // The row is added only after both files were written, and it also carries the password.
        VsgDataSource dataSource = new VsgDataSource(this);
        dataSource.open();
        dataSource.addItemToCertTable(name, subject, type, password);
        dataSource.close();

        Toast.makeText(this, R.string.cert_install_success, Toast.LENGTH_SHORT).show();
        // Tells the activity that started this screen that a certificate was installed.
        setResult(RESULT_OK);
        finish();
    }
}
