/*
 * Lets the user pick a gateway address and port, sends them to the VSG service, and moves the auth
 * state machine on when the service reports success. onCreate opens a VsgDataSource, loads the
 * saved servers and registers this fragment as the gateway-info listener; onDestroy closes the
 * source and unregisters, so those steps stay paired. initVariable fills the fields from the first
 * saved server and, unless the auth state is NEED_SWITCH_SERVER, sends a gateway request at once;
 * the connect button sends one from the typed values. Every request shows a blocking wait dialog
 * that setGatewayInfoCallback dismisses before acting on the result code, and on success the
 * values kept in mConnectGateway and mConnectPort are written back to the database.
 */
package com.torbezo.trustaccess.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.data.TrustaccessProfile;
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.logic.TrustAccessApp;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.sdks.tools.Utils;
import com.torbezo.trustaccess.tools.PreferenceKeyConfig;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDialog;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDialogWaitingBar;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDropEditText;
import com.torbezo.trustaccess.ui.vsgcustom.VsgWarningToast;

import java.util.ArrayList;

public class ConnectFragment  extends AuthBaseFragment implements VSGService.SetGatewayInfoListener {
    private static final String LOG_RREFIX = ConnectFragment.class.getSimpleName() + ":";
    private final String TAG = ConnectFragment.class.getSimpleName();
    private VsgDropEditText mGatewayEdit = null;
    private EditText mPortEdit = null;
    private CheckBox algoStateSecretCheckBox;
    private CheckBox algoInternationCheckBox;
    private Switch algorithmSwitch;
    /**
     * Gateway and port of the last request sent; refreshDB and getAuthTypeFromDB read them when
     * the callback arrives, so both are set before every setGatewayInfo call.
     */
    private String mConnectGateway = null;
    private int mConnectPort;
    private VsgDataSource mDataSource;
    private ArrayList<VsgDataSource.ServerInfo> mServerInfos;
    /**
     * Time in ms of the last back press that showed the exit toast; starting at 0 makes the first
     * press always show it.
     */
    private long exitTime = 0;
    /**
     * Kept between show and dismiss so one dialog is reused; set to null on dismiss so the next
     * show builds a new one with its own text.
     */
    private VsgDialogWaitingBar mProgressWaitingDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataSource = new VsgDataSource(this.getActivity());
        mDataSource.open();
        // Index 0 of this list is what initVariable puts in the fields and what the drop list
        // shows first.
        mServerInfos = mDataSource.getServerInfoByDescendingTime();
        // setGatewayInfoCallback arrives through this listener; it is removed again in onDestroy.
        VSGService.getInstance().registerSetGatewayInfoListener(this);
    }

    @Override
    protected void onBackKeyDown() {
        // A second press within 2000 ms of the toast exits the app: presses at 10000 and 11500 ms
        // exit, while presses at 10000 and 12500 ms show the toast again and restart the window.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getActivity(), R.string.exit_notice, Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        }
        else {
            ((TrustAccessApp)getActivity().getApplication()).exitApp();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect, container, false);
        initVariable(view);
        return view;
    }

    private void initVariable(View view) {
        mGatewayEdit = (VsgDropEditText)view.findViewById(R.id.connect_gateway);
        mGatewayEdit.setAdapter(new VsgDropTextAdapter());
        mGatewayEdit.setListItemClickListener(null);
        mPortEdit = (EditText)view.findViewById(R.id.connect_port);
        algoStateSecretCheckBox = view.findViewById(R.id.algo_state_secret);
        algoInternationCheckBox = view.findViewById(R.id.algo_internation);
        // The two check boxes mirror the saved algorithm preference, and the same value goes to
        // AuthFunction here and on every change.
        boolean isGuoMi = PreferenceKeyConfig.IsGuoMiStandard(TrustAccessApp.getContext());
        if (isGuoMi) {
            algoStateSecretCheckBox.setChecked(true);
        } else {
            algoInternationCheckBox.setChecked(true);
        }
        AuthFunction.setGuomiStandard(isGuoMi);
        AuthFunction.setLanguageType(TrustAccessApp.getContext());
        VSGService.getInstance().setNetworkChangedAutoConnectNc(PreferenceKeyConfig.IsAutoStart(TrustAccessApp.getContext()));
        // Each listener sets the other box to the opposite state; since CompoundButton fires its
        // listener only on a real change, the nested call settles after one round, exactly one box
        // stays checked, and the preference ends with the value the user chose.
        algoStateSecretCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                algoStateSecretCheckBox.setChecked(isCheck);
                algoInternationCheckBox.setChecked(!isCheck);
                PreferenceKeyConfig.setGuoMiStandard(TrustAccessApp.getContext(), isCheck);
                AuthFunction.setGuomiStandard(isCheck);
            }
        });
        algoInternationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                algoStateSecretCheckBox.setChecked(!isCheck);
                algoInternationCheckBox.setChecked(isCheck);
                PreferenceKeyConfig.setGuoMiStandard(TrustAccessApp.getContext(), !isCheck);
                AuthFunction.setGuomiStandard(!isCheck);
            }
        });
        Button btn = (Button)view.findViewById(R.id.connect_button);
        btn.setOnClickListener(new ConnectBtnListener());
        // With saved servers the fields start filled with the first entry; with none they stay
        // empty and nothing is sent until the button is pressed.
        if(mServerInfos != null && mServerInfos.size() != 0) {
            mConnectGateway = mServerInfos.get(0).getGateway();
            mConnectPort = mServerInfos.get(0).getPort();
            mGatewayEdit.setText(mConnectGateway);
            mPortEdit.setText(Integer.toString(mConnectPort));

            // In NEED_SWITCH_SERVER the fields are filled but no request is sent, leaving the
            // choice to the connect button.
            if (mStateManager.getAuthState() != AuthStateManager.AuthState.NEED_SWITCH_SERVER) {
                showProgressDialog(R.string.setting_gateway);
                VSGService.getInstance().setGatewayInfo(mConnectGateway, mConnectPort);
            }
        }
    }

    /**
     * Checks the typed gateway and port, stops with a warning toast on the first bad value, and
     * otherwise sends the request behind the same wait dialog as the automatic path.
     */
    private class ConnectBtnListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mConnectGateway = mGatewayEdit.getText().trim();
            if (mConnectGateway.isEmpty()) {
                VsgWarningToast.showImageToast(getActivity(), getString(R.string.alert_text_no_input_gateway));
                return;
            }

            // The gateway must be an IPv4 or IPv6 address or a domain name; anything else is
            // rejected before the port is read.
            if (!Utils.isIpv4(mConnectGateway) && !Utils.isIpv6(mConnectGateway) && !Utils.isDomain(mConnectGateway)){
                VsgWarningToast.showImageToast(getActivity(), getString(R.string.alert_text_invalid_gateway));
                return;
            }

            String port = mPortEdit.getText().toString().trim();
            // An empty port falls back to 443; a non-numeric one such as "44a", or a number
            // Utils.isValidPort rejects, stops with the invalid-port toast.
            if (port.isEmpty()) {
                mConnectPort = 443;  //默认端口为443
            } else {
                try {
                    mConnectPort = Integer.parseInt(port);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    VsgWarningToast.showImageToast(getActivity(), getString(R.string.alert_text_invalid_port));
                    return;
                }
                if (!Utils.isValidPort(mConnectPort)) {
                    VsgWarningToast.showImageToast(getActivity(), getString(R.string.alert_text_invalid_port));
                    return;
                }
            }

            showProgressDialog(R.string.setting_gateway);
            VSGService.getInstance().setGatewayInfo(mConnectGateway, mConnectPort);
        }
    }

    /**
     * Reads mServerInfos directly, so every change to that list needs notifyDataSetChanged.
     * selectedPos starts at 0, matching the entry initVariable puts in the fields.
     */
    class VsgDropTextAdapter extends BaseAdapter {

        int selectedPos = 0;

        public int getCount() {
            return mServerInfos.size();
        }

        public Object getItem(int position) {
            return mServerInfos.get(position).getGateway();
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View v, ViewGroup parent) {
            // A fresh row is inflated on every call and the recycled view is not used, so each row
            // gets its own listeners bound to its position and gateway.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.vsg_drop_text_item, parent, false);
            ImageView deleteImgView = (ImageView)view.findViewById(R.id.item_delete_icon);
            TextView tv = (TextView) view.findViewById(R.id.item_text);
            LinearLayout backgroundGroup = (LinearLayout) view.findViewById(R.id.background_id);
            RelativeLayout deleteGroup = (RelativeLayout)view.findViewById(R.id.item_delete);
            final String gateway = (String)getItem(position);
            tv.setText(gateway);

            // Only the selected row gets the fixed highlight colours; the others use the selector
            // drawable.
            if (selectedPos == position) {
                backgroundGroup.setBackgroundResource(R.drawable.vsg_drop_item_bg_selected);
                tv.setTextColor(Color.parseColor("#163d66"));
                deleteImgView.setImageResource(R.drawable.vsg_drop_list_delete_selected);
            } else {
                backgroundGroup.setBackgroundResource(R.drawable.vsg_drop_item_bg_selector);
            }

            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touching a different row copies its gateway and port into the fields and
                    // redraws for the new highlight; returning false leaves the touch unconsumed
                    // for the row's normal handling.
                    if (selectedPos != position) {
                        selectedPos = position;
                        mGatewayEdit.setText(gateway);
                        mPortEdit.setText(Integer.toString(mServerInfos.get(position).getPort()));
                        notifyDataSetChanged();
                    }
                    return false;
                }
            });
            deleteGroup.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Deletion asks first; only the OK button changes the database or the list.
                    final VsgDialog dialog = new VsgDialog(getActivity(), VsgDialog.DialogType.INQUIRY);
                    String tips = String.format(getString(R.string.delete_gateway_alert), gateway);
                    dialog.setDialgText(tips);

                    dialog.setOkClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A separate data source is opened and closed just for this delete,
                            // apart from the fragment's mDataSource.
                            VsgDataSource dataSource = new VsgDataSource(getContext());
                            dataSource.open();
                            dataSource.deleteGatewayInfo(gateway);
                            dataSource.close();

                            // After each remove(idx) idx steps back, so an entry of the same
                            // gateway that slides into idx is checked too.
                            for (int idx = 0; idx < mServerInfos.size(); idx++) {
                                if (mServerInfos.get(idx).getGateway().equals(gateway)) {
                                    mServerInfos.remove(idx--);
                                }
                            }

                            // The gateway field is cleared only if it still shows the deleted
                            // gateway; the port field is left as it is.
                            if (mGatewayEdit.getText().trim().equals(gateway)) {
                                mGatewayEdit.setText("");
                            }

                            notifyDataSetChanged();

                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });
            return view;
        }
    }

    /**
     * When a dialog already exists it is shown again with its old text and resId is not used.
     */
    private void showProgressDialog(int resId) {
        if (mProgressWaitingDialog == null) {
            mProgressWaitingDialog = new VsgDialogWaitingBar(getActivity(), true);
            mProgressWaitingDialog.setText(getString(resId));
            mProgressWaitingDialog.setCancelable(false);
        }
        mProgressWaitingDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressWaitingDialog != null) {
            mProgressWaitingDialog.dismiss();
        }
        mProgressWaitingDialog = null;
    }

    @Override
    public void setGatewayInfoCallback(VSGService.SetGatewayInfoRetCode retCode) {
        dismissProgressDialog();
        switch (retCode) {
            case SETGATEWAYINFO_SUCCESS:
                refreshDB();
                if (getAuthTypeFromDB() == VsgDataSource.AuthType.PASSWORD_AUTH) {
                    mStateManager.setAuthState(AuthStateManager.AuthState.NEED_BASE_PASSWORD_AUTH);
                } else {
                    mStateManager.setAuthState(AuthStateManager.AuthState.NEED_BASE_CERT_AUTH);
                }
                break;
            case SETGATEWAYINFO_CONNECT_SSL_ERROR:
                VsgWarningToast.showImageToast(getActivity(),  getString(R.string.error_connect_ssl));
                break;
            case SETGATEWAYINFO_RESOLVE_FAILED:
                VsgWarningToast.showImageToast(getActivity(), getString(R.string.connect_parsedomain_failed));
                break;
            case SETGATEWAYINFO_UNREACHABLE:
                VsgWarningToast.showImageToast(getActivity(), getString(R.string.connect_gateway_unreachable));
                break;
            case SETGATEWAYINFO_MIDDLE_ATTACK:
                VsgWarningToast.showImageToast(getActivity(), getString(R.string.connect_failed_middle_attack));
                break;
                default:break;
        }
    }

    /**
     * Left empty: this fragment acts only on gateway results.
     */
    @Override
    public void authSuccessCallback(AuthStateManager.AuthState state, String msg) {
    }

    @Override
    public void authFailedCallback(int code, String msg) {
    }

    @Override
    public void onDestroy() {
        // Undoes both steps of onCreate: the data source opened there is closed and the listener
        // registered there is removed.
        super.onDestroy();
        mDataSource.close();
        VSGService.getInstance().unregisterSetGatewayInfoListener(this);
    }

    /**
     * Records the gateway as the profile's address and passes gateway and port to
     * refreshServerInfoRecord; called only after a successful gateway result.
     */
    private void refreshDB() {
        TrustaccessProfile profile = TrustaccessProfile.getInstance();
        profile.setGatewayAddr(mConnectGateway);
        VsgDataSource.ServerInfo serverInfo = mDataSource.new ServerInfo(mConnectGateway, mConnectPort);
        mDataSource.refreshServerInfoRecord(serverInfo);
    }

    /**
     * Looks up the auth type stored for the gateway of the last request.
     */
    private VsgDataSource.AuthType getAuthTypeFromDB() {
        return mDataSource.getGatewayUsedAuthType(mConnectGateway);
    }
}
