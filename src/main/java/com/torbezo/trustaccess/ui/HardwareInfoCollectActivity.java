/*
 * Shows this device's host name, hardware code, IMEI/MEID and manufacturer; it can save them as a
 * two-line CSV named after the current user in the app's external files directory, share that
 * file, or start a terminal registration request. onCreate builds the custom action bar, registers
 * with the shared AuthStateManager and inflates the views before any data is loaded. When the
 * profile says the phone-state permission has not been asked yet, the data loads from the
 * permission callbacks; otherwise it loads at once. Save and Send both write through saveCSVFile,
 * which reads the fields that initData filled. Collect results come back through the auth listener
 * callbacks, which close the progress dialog that the button opened.
 */
package com.torbezo.trustaccess.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.data.FileContentProvider;
import com.torbezo.trustaccess.data.TrustaccessProfile;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.sdks.logic.HardwareInfoCollector;
import com.torbezo.trustaccess.sdks.tools.LogManager;
import com.torbezo.trustaccess.tools.CommonDialogs;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDialog;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDialogWaitingBar;
import com.zyq.easypermission.EasyPermission;
import com.zyq.easypermission.EasyPermissionHelper;
import com.zyq.easypermission.EasyPermissionResult;
import com.zyq.easypermission.bean.PermissionAlertInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * Acts as its own touch, focus and auth-state listener. The auth listener is registered in
 * onCreate and removed in onDestroy.
 */
public class HardwareInfoCollectActivity extends AppCompatBaseActivity
        implements View.OnTouchListener, View.OnFocusChangeListener, AuthStateManager.AuthStateListener {

    /**
     * App-specific external files directory with a trailing separator, so file names are appended
     * directly. It is set in onCreate before checkSavePathExist or any save.
     */
    private String mSavePath;
    private String mUserName;

    /**
     * Shown on screen and written to the CSV. Only initData sets these, so they stay null until it
     * has run.
     */
    private String mHardwareInfoId;
    private String mIMEI_MEID;
    private String mManufacturer;
    private String mHostName;
    private String mCollectTime;

    private TextView hostNameTV;
    private TextView hardwareInfoIDTV;
    private TextView imeiTV;
    private TextView manufacturerTV;

    /**
     * Created lazily by showProgressDialog and set back to null on dismiss, so the next Collect
     * builds a new dialog.
     */
    private VsgDialogWaitingBar mProgress;

    private AuthStateManager mAuthStateManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // A throwaway LinearLayout parent lets the inflater build layout params for the title view
        // without attaching it anywhere.
        ViewGroup actionbarTitles = (ViewGroup) LayoutInflater.from(this)
                .inflate(R.layout.common_actionbar_title, new LinearLayout(this), false);
        RelativeLayout leftReturnBack = (RelativeLayout) actionbarTitles.findViewById(R.id.return_group);
        TextView titleTv = (TextView) actionbarTitles.findViewById(R.id.common_title);
        titleTv.setText(R.string.hardware_info_collect);
        leftReturnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBar.setCustomView(actionbarTitles);
        // setDisplayOptions replaces all display flags with this single one, so only the custom
        // title view shows.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setElevation(0);

        // Read once here; this name becomes the CSV file name for both Save and Send.
        mUserName = UserProfile.getUserProfile().getUserName();
        mAuthStateManager = AuthStateManager.getStateManager();
        mAuthStateManager.registerListener(this);
        mSavePath = getExternalFilesDir(null) + File.separator;

        // initView must run before initData, because initData writes into the text views it looks
        // up.
        initView();
        checkSavePathExist();

        // The flag is set before asking, so the request is made once per profile; later visits go
        // straight to initData even if the permission was refused.
        if (!TrustaccessProfile.getInstance().isReadPhoneStatePermissionChecked()) {
            TrustaccessProfile.getInstance().setReadPhoneStatePermissionChecked(true);
            checkReadPhoneStatePermission();
        } else {
            initData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAuthStateManager != null) {
            mAuthStateManager.unregisterListener(this);
        }
        dismissProgressDialog();
    }

    /**
     * A plain file sitting where the directory should be is removed, then the directory and its
     * parents are created. The results of delete and mkdirs are not checked, so a problem here
     * only shows later as a false from saveCSVFile.
     */
    private void checkSavePathExist() {
        File file = new File(mSavePath);
        if (file.exists()) {
            if (!file.isDirectory()) {
                file.delete();
            }
        }
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Runs the collector once and then reads its results. The hardware code comes from the
     * VSGService cache rather than from the collector.
     */
    private void initData() {
        HardwareInfoCollector collector = new HardwareInfoCollector(this);
        collector.collectHardwareInfo();

        mHardwareInfoId = VSGService.getInstance().getHardwareCodeCacheData();
        mIMEI_MEID = collector.getIMEI();
        mManufacturer = collector.getManufacturer();
        mHostName = collector.getDeviceName();
        mCollectTime = collector.getCollectTime();

        // A null device name becomes "unknown" in translucent red (alpha 0x99 over 0xee0000), so
        // it stands out. The same placeholder goes into the CSV host column.
        if (mHostName == null) {
            mHostName = "unknown";
            hostNameTV.setTextColor(0x99ee0000);
        }

        hostNameTV.setText(mHostName);
        hardwareInfoIDTV.setText(mHardwareInfoId);
        imeiTV.setText(mIMEI_MEID);
        manufacturerTV.setText(mManufacturer);
    }

    /**
     * Host name and hardware ID get the touch and focus listeners, so a long value can scroll as a
     * marquee once it is focused.
     */
    private void initView() {
        setContentView(R.layout.activity_hardware_info_collect);

        hostNameTV = (TextView) findViewById(R.id.hardware_info_host_name);
        hostNameTV.setOnTouchListener(this);
        hostNameTV.setOnFocusChangeListener(this);

        hardwareInfoIDTV = (TextView) findViewById(R.id.hardware_info_id);
        hardwareInfoIDTV.setOnTouchListener(this);
        hardwareInfoIDTV.setOnFocusChangeListener(this);

        imeiTV = (TextView) findViewById(R.id.hardware_info_imei_meid);

        manufacturerTV = (TextView) findViewById(R.id.hardware_info_manufacturer);

        Button btSave = (Button) findViewById(R.id.hardwareinfo_save);
        Button btSend = (Button) findViewById(R.id.hardwareinfo_send);
        Button btCollect = (Button) findViewById(R.id.hardwareinfo_collect);
        // Collect is only ever made visible here, when the profile asks for machine info;
        // otherwise it keeps the visibility the layout gives it.
        if (UserProfile.getUserProfile().isNeedCollectMachineInfo()) {
            btCollect.setVisibility(View.VISIBLE);
        }

        btSave.setOnClickListener(new SaveButtonClickListener());
        btSend.setOnClickListener(new SendButtonClickListener());
        btCollect.setOnClickListener(new CollectButtonClickListener());
    }

    /**
     * Rebuilds the same path saveCSVFile writes to, so the success message can show it; the two
     * must change together.
     */
    private class SaveButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (saveCSVFile(mUserName)) {
                String fileName = mSavePath + mUserName + ".csv";
                showAlertDialog(getString(R.string.success_title), String.format(getString(R.string.export_csv_success), fileName));
            } else {
                showAlertDialog(getString(R.string.error_title), getString(R.string.export_csv_failed));
            }
        }
    }

    /**
     * Rewrites the CSV before sharing, so the file sent holds the values currently on screen.
     */
    private class SendButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Sending goes ahead only when the file was written; a failure is shown as Save shows
            // it.
            if (saveCSVFile(mUserName)) {
                sendFile(mUserName);
            } else {
                showAlertDialog(getString(R.string.error_title), getString(R.string.export_csv_failed));
            }
        }
    }

    /**
     * Opens the progress dialog and starts the registration info request; authSuccessCallback or
     * authFailedCallback closes the dialog.
     */
    private class CollectButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showProgressDialog();
            AuthFunction.terminalGetRegisterInfo();
        }
    }

    /**
     * Reuses an existing dialog. Nothing is shown while the screen is finishing, and the isShowing
     * check keeps a second tap from showing the dialog twice.
     */
    private void showProgressDialog() {
        if (mProgress == null) {
            mProgress = new VsgDialogWaitingBar(this, true);
        }
        mProgress.setText(R.string.hardware_info_collecting);
        if ((!isFinishing()) && (!mProgress.isShowing())) {
            mProgress.show();
        }
    }

    /**
     * Also called from onDestroy, so the dialog does not outlive the screen.
     */
    private void dismissProgressDialog() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Closes the progress dialog for every state, then handles two of them. When registration info
     * arrives, an empty list commits terminal info directly; otherwise the registration screen
     * opens with the logged-in extra set. When that commit succeeds, the success is logged and
     * toasted. All other states are ignored.
     */
    @Override
    public void authSuccessCallback(AuthStateManager.AuthState currentState, String response) {
        dismissProgressDialog();
        switch (currentState) {
            case GET_REGISTERINFO_AUTH_SUCCESS: {
                if (VSGService.getInstance().getTerminalRegisterInfos().size() == 0) {
                    AuthFunction.commitTerminalInfoAuth(null, true);
                }else{
                    Intent intent = new Intent(this, TerminalInfoRegisterActivity.class);
                    intent.putExtra("terminalinforegisterlogined", true);
                    startActivity(intent);
                }
                break;
            }
            case LOGGINALREADY_TERMINAL_COLLECTINFO_SUCCESS: {
                LogManager.writeLog(getString(R.string.hardware_commit_terminal_info_success));
                Toast.makeText(this, R.string.hardware_commit_terminal_info_success, Toast.LENGTH_SHORT).show();
            }
            break;
        }
    }

    /**
     * An errCode of 0 shows nothing. Otherwise the server response is logged and shown when
     * present. With no response, the manager's local code chooses between the unreachable-gateway
     * message and the unknown-error text followed by the code.
     */
    @Override
    public void authFailedCallback(int errCode, String response) {
        dismissProgressDialog();
        if (errCode != 0) {
            if (response != null) {
                LogManager.writeLog(response);
                CommonDialogs.showErrorDialog(response, this);
            } else {
                if (AuthStateManager.LocalStateCode.GATEWAY_INACCESSIBLE == mAuthStateManager.getAuthErrorCode()) {
                    LogManager.writeLog(this.getString(R.string.error_unreachable));
                    CommonDialogs.showErrorDialog(this.getString(R.string.error_unreachable), this);
                } else {
                    LogManager.writeLog(this.getString(R.string.auth_unknow_error) + mAuthStateManager.getAuthErrorCode());
                    CommonDialogs.showErrorDialog(this.getString(R.string.auth_unknow_error) + mAuthStateManager.getAuthErrorCode(), this);
                }
            }
        }
    }

    /**
     * A warning dialog with only an OK button, which just dismisses it.
     */
    private void showAlertDialog(String title, String text) {
        final VsgDialog alertDialog = new VsgDialog(HardwareInfoCollectActivity.this, VsgDialog.DialogType.WARNING);
        alertDialog.setDialogTitle(title);
        alertDialog.setDialgText(text);
        alertDialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setOnlyShowOneButton();
        alertDialog.show();
    }

    /**
     * Writes a header line and one data row, CRLF-terminated, encoded as GB2312 so the Chinese
     * header text is kept. Returns false on any I/O error.
     */
    private boolean saveCSVFile(String userName) {
        // The stream opens without append, so each Save or Send overwrites this user's previous
        // file.
        String fileName = mSavePath + userName + ".csv";
        try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(fileName), "GB2312");
             BufferedWriter bw = new BufferedWriter(osw)) {
            final String type = "类型/Type（0-组终端/Group，1-本地用户终端/Local DB user，2-组映射用户终端/Group mapping user）";
            final String userGroupName = "用户名/用户组名(user/group name)";
            final String collectTime = "收集时间/Collect time";
            final String state = "审批状态/State（0-待审批/Pending，1-已审批/Approved）";
            final String access = "审批结果/Access（0-拒绝接入/Denial，1-允许接入/Accepted）";
            final String os = "操作系统类型/OS（1-windows，2-linux，3-Mac，4-android，5-IOS）";
            final String host = "主机名/Host";
            final String hardware = "硬件特征码（不能为空）/Hardware(can not be blank)";
            final String mac = "MAC";
            final String ip = "IP";
            final String assistInfo = "辅助终端信息/Assist info";


            // Eleven columns in this order. The data row below must keep the same order and count:
            // the MAC and IP slots are the two empty fields before the assist info.
            bw.write(type + "," + userGroupName + "," + collectTime
                    + "," + state + "," + access + "," + os + "," + host + "," + hardware
                    + "," + mac + "," + ip + "," + assistInfo + "\r\n");
            // Fixed values follow the header legends: type 1 is a local user terminal, state 0 is
            // pending, access 0 is denial, OS 4 is android. MAC and IP are left empty. A value with a
            // comma, quote or line break is quoted, so the columns stay in place.
            bw.write("1" + "," + csvValue(userName) + "," + csvValue(mCollectTime) + "," + "0" + "," + "0" + "," + "4" + "," + csvValue(mHostName) + "," + csvValue(mHardwareInfoId) +
                    "," + "," + "," + csvValue("IMEI=" + mIMEI_MEID + ";manufacturer=" + mManufacturer) + "\r\n");
            bw.flush();
            // Closed here on success; the try closes the stream after an exception as well.
            bw.close();
        } catch (FileNotFoundException e) {
            // Raised when the file cannot be opened for writing, for example when the directory is
            // missing.
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            // Covers any other write error, including an unsupported charset, which is a subclass
            // of IOException.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /** A CSV value: quoted, with its quotes doubled, when it holds a comma, a quote or a line break. */
    private static String csvValue(String value) {
        // The (?s) flag lets . cross line breaks, so a break anywhere in the value still matches.
        // For example, a,b becomes "a,b" and say "hi" becomes "say ""hi""".
        if (value == null || !value.matches("(?s).*[,\"\r\n].*")) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Shares the CSV through a chooser. The file goes as a content URI from FileContentProvider,
     * with a preset recipient, a subject holding the user name, and the file path as body text.
     */
    private void sendFile(String userName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{"support@helpdesk.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT,
                String.format(getString(R.string.file_mail_subject), userName));
        intent.setType("text/plain");
        intent.putExtra(
                Intent.EXTRA_STREAM,
                FileContentProvider.createContentUri(mSavePath, userName + ".csv"));
        intent.putExtra(Intent.EXTRA_TEXT,
                "file://" + mSavePath + userName + ".csv");
        startActivity(Intent.createChooser(intent,
                getString(R.string.send_log)));
    }

    /**
     * Makes the touched view focusable, so it can take focus and reach onFocusChange. Returning
     * false leaves the touch to the view's own handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        return false;
    }

    /**
     * Only plain TextViews are affected, not EditText. Gaining focus starts a marquee that repeats
     * endlessly (-1), since a TextView marquee runs only on a focused or selected view; losing
     * focus returns to an ellipsis at the end.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (view instanceof TextView && !(view instanceof EditText)) {
            TextView textView = (TextView) view;
            if (hasFocus) {
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                textView.setMarqueeRepeatLimit(-1);
            } else {
                textView.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }

    /**
     * Common end point of both permission flows: the data loads whether the permissions were
     * granted or refused.
     */
    private void checkPermissionFinish() {
        initData();
    }

    /**
     * Uses request code 1024, distinct from the phone-state request's 1023. Both grant and refusal
     * end in initData.
     */
    private void checkBluetoothConnectPermission() {
        PermissionAlertInfo alertInfo = new PermissionAlertInfo(getString(R.string.req_permission_bluetooth_connect_title), getString(R.string.req_permission_bluetooth_connect_message));
        EasyPermission.build()
                .mRequestCode(1024)
                .mAlertInfo(alertInfo)
                .setAutoOpenAppDetails(true)
                .mPerms(Manifest.permission.BLUETOOTH_CONNECT)
                .mResult(new EasyPermissionResult() {
                    @Override
                    public void onPermissionsAccess(int requestCode) {
                        super.onPermissionsAccess(requestCode);
                        checkPermissionFinish();
                    }

                    @Override
                    public void onPermissionsDismiss(int requestCode, List<String> perms) {
                        super.onPermissionsDismiss(requestCode, perms);
                        checkPermissionFinish();
                    }

                    @Override
                    public boolean onDismissAsk(int requestCode, List<String> perms) {
                        return super.onDismissAsk(requestCode, perms);
                    }

                    @Override
                    public void openAppDetails() {
                        super.openAppDetails();
                    }
                })
                .requestPermission();
    }

    /**
     * On grant, Android 12 (S) and later also asks for Bluetooth connect, once per profile,
     * marking the flag before asking; the data then loads when that second request ends. A refusal
     * loads the data at once.
     */
    private void checkReadPhoneStatePermission() {
        PermissionAlertInfo alertInfo = new PermissionAlertInfo(getString(R.string.req_permission_readphonestate_title), getString(R.string.req_permission_readphonestate_message));
        EasyPermission.build()
                .mRequestCode(1023)
                .mAlertInfo(alertInfo)
                .setAutoOpenAppDetails(true)
                .mPerms(Manifest.permission.READ_PHONE_STATE)
                .mResult(new EasyPermissionResult() {
                    @Override
                    public void onPermissionsAccess(int requestCode) {
                        super.onPermissionsAccess(requestCode);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !TrustaccessProfile.getInstance().isBluetoothConnectPermissionChecked()) {
                            TrustaccessProfile.getInstance().setBluetoothConnectPermissionChecked(true);
                            checkBluetoothConnectPermission();
                        } else {
                            checkPermissionFinish();
                        }
                    }

                    @Override
                    public void onPermissionsDismiss(int requestCode, List<String> perms) {
                        super.onPermissionsDismiss(requestCode, perms);
                        checkPermissionFinish();
                    }

                    @Override
                    public boolean onDismissAsk(int requestCode, List<String> perms) {
                        return super.onDismissAsk(requestCode, perms);
                    }

                    @Override
                    public void openAppDetails() {
                        super.openAppDetails();
                    }
                })
                .requestPermission();
    }

    /**
     * Forwarded so the permission helper sees the results of screens it started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Forwarded so the helper can route the system's answer to the callback for the matching
     * request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

}
