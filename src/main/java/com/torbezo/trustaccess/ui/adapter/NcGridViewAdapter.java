/*
 * Shows network tunnels in a grid, where each cell has a name, a status text, a link icon and an
 * on/off switch that drives VSGService. The constructor keeps only tunnels whose status is 1 and
 * that are not marked included. notifyDataSetChanged(ArrayList) later swaps in a list exactly as
 * given. On each bind the status text and switch state come first from the tunnel's error state
 * and then from its tunnel state. The bind also attaches listeners that open a connected tunnel's
 * decoded command URL, or start and stop the tunnel. When the user is offline, the switch shows a
 * dialog that leads either to login or to the log screen.
 */
package com.torbezo.trustaccess.ui.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.logic.TrustAccessApp;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.data.profile.NcTunnelInfo;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.sdks.logic.TunnelStateManager;
import com.torbezo.trustaccess.tools.PublicFun;
import com.torbezo.trustaccess.ui.LogActivity;
import com.torbezo.trustaccess.ui.LoginActivity;
import com.torbezo.trustaccess.ui.MainActivity;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDialog;

import java.util.ArrayList;

public class NcGridViewAdapter extends BaseAdapter{

    private Context mContext = null;
    private LayoutInflater layoutInflater = null;
    private ArrayList<NcTunnelInfo> mNcTunnelInfos;
    /**
     * Changed only by notifyDataSetChanged(int). These hold the previous and the latest clicked
     * positions, and both are -1 until the first call.
     */
    private int mOldClickPosition = -1;
    private int mNewClickPosition = -1;

    /**
     * Matching entries are copied into a new list. For example, tunnels with status 1, 1 and 0,
     * where the second one is included, leave a single cell for the first.
     */
    public NcGridViewAdapter(Context context,ArrayList<NcTunnelInfo> ncTunnelInfos){
        mContext = context;
        mNcTunnelInfos = new ArrayList<>();
        for (int i = 0; i < ncTunnelInfos.size(); i++) {
            NcTunnelInfo ncTunnelInfo = ncTunnelInfos.get(i);
            if (ncTunnelInfo.getStatus() == 1 && ! ncTunnelInfo.isIncluded()){
                mNcTunnelInfos.add(ncTunnelInfo);
            }
        }
        layoutInflater = LayoutInflater.from(mContext);
    }



    @Override
    public int getCount() {
        return mNcTunnelInfos.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if (view == null) {
            //填充 layout
            view = layoutInflater.inflate(R.layout.nc_gv_item, null);

            holder = new ViewHolder();

            holder.linearlayout = (LinearLayout) view.findViewById(R.id.nc_gridview_linearlayout);
            holder.ivIcon = (ImageView) view.findViewById(R.id.item_icon);
            holder.ivLinkIcon = (ImageView) view.findViewById(R.id.nc_link_icon);
            holder.tvTitle = (TextView) view.findViewById(R.id.nc_name);
            holder.tvState = (TextView) view.findViewById(R.id.nc_state);
            holder.switchButton = (Switch) view.findViewById(R.id.nc_switch);
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.nc_gridview_linearlayout);
            LinearLayout contentView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.nc_popview, null);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        NcTunnelInfo ncTunnelInfo = mNcTunnelInfos.get(i);
        // Icons are reset on every bind because a recycled cell may still show the enabled link
        // icon. Only the CONNECTED case below turns it on again.
        holder.ivIcon.setImageResource(R.mipmap.nc_default);
        holder.ivLinkIcon.setImageResource(R.mipmap.nc_link_icon_disable);
        holder.tvTitle.setText(ncTunnelInfo.getName());

        // Nothing happens unless the tunnel has a non-empty command and was CONNECTED when the
        // cell was bound. The command is decoded by VSGService and opened in a viewer only when it
        // is an http or https URL; any other result is only logged.
        holder.linearlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cmd = mNcTunnelInfos.get(i).getCmd();

                if (cmd == null || cmd.equals("") || ncTunnelInfo.getTunnelState() != TunnelStateManager.TunnelState.CONNECTED) {
                    return;
                }
                String httpcmd = VSGService.getInstance().decodeResourceCmd(cmd);
                Log.i("TrustAccess", "cmd:" + httpcmd);

                if(httpcmd.startsWith("https://") || httpcmd.startsWith("http://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(httpcmd));
                    mContext.startActivity(intent);
                }
            }
        });

        // The error state is applied first and the tunnel state second, so the second switch wins
        // where both match. For example, a GENERIC_ERROR tunnel that is DISABLED ends with the
        // switch enabled. If neither switch matches, the text and switch keep whatever the
        // recycled cell last showed.
        switch (ncTunnelInfo.getTunnelErrorState()){
            case GENERIC_ERROR:
                holder.tvState.setText(R.string.state_disabled);
                holder.switchButton.setEnabled(false);
                holder.switchButton.setChecked(false);
                break;
            case TUNNELIPV4VIRTUALIPNOTEXIST:
            case TUNNELIPV6VIRTUALIPNOTEXIST:
                holder.tvState.setText(R.string.inavailable);
                holder.switchButton.setChecked(false);
                holder.switchButton.setEnabled(false);
                break;
            default:
                break;
        }
        switch (ncTunnelInfo.getTunnelState()) {
            case DISABLED:
                holder.tvState.setText(R.string.state_disabled);
                holder.switchButton.setEnabled(true);
                holder.switchButton.setChecked(false);
                break;
            case CONNECTING:
                holder.tvState.setText(R.string.state_connecting);
                holder.switchButton.setChecked(false);
                holder.switchButton.setEnabled(false);
                break;
            case DISCONNECTING:
                holder.tvState.setText(R.string.state_disconnecting);
                holder.switchButton.setChecked(true);
                holder.switchButton.setEnabled(false);
                break;
            case CONNECTED:
                holder.ivLinkIcon.setImageResource(R.mipmap.nc_link_icon_enable);
                holder.tvState.setText(R.string.state_connected);
                holder.switchButton.setEnabled(true);
                holder.switchButton.setChecked(true);
                break;
            case CONNECTTIMEOUT:
                holder.tvState.setText(R.string.connect_timeout);
                holder.switchButton.setChecked(false);
                holder.switchButton.setEnabled(true);
                break;
            case UNKOWNSTATE:
                holder.tvState.setText(R.string.unkown_error);
                holder.switchButton.setChecked(false);
                holder.switchButton.setEnabled(true);
                break;
            default:
                break;
        }
        // A Switch has already toggled its checked state when this listener runs, so isChecked()
        // reports the user's new choice.
        final Switch tunnelSwitch = holder.switchButton;
        tunnelSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!VSGService.getInstance().isUserOnLine()) {
                    showErrorDialog(mContext, mContext.getApplicationContext().getString(R.string.user_outline_not_handle_tunnel));
                    tunnelSwitch.setChecked(false);
                } else {
                    // Turning the switch on unchecks it again at once, and it stays unchecked
                    // until a later bind sets it from the tunnel state. If VPN permission is
                    // revoked, the tunnel name goes to MainActivity.prepareVPNService, which
                    // requires mContext to be a MainActivity. Turning the switch off stops the
                    // tunnel straight away.
                    if (tunnelSwitch.isChecked()) {
                        tunnelSwitch.setChecked(false);
                        //检查vpn 权限
                        if (VSGService.getInstance().isVpnSystemPermissionRevoked(mContext)) {
                            ((MainActivity) mContext).prepareVPNService(ncTunnelInfo.getName());
                        } else {
                            VSGService.getInstance().startNCTunnel(mContext, ncTunnelInfo.getName());
                        }
                    } else {
                        VSGService.getInstance().stopNCTunnel(mContext, ncTunnelInfo.getName());
                    }
                }
            }
        });

        return view;
    }

    /**
     * Replaces the list with the caller's list exactly as given, without the constructor's status
     * and included filter, and then asks the grid to rebind.
     */
    public void notifyDataSetChanged(ArrayList<NcTunnelInfo> ncTunnelInfos) {
        mNcTunnelInfos = ncTunnelInfos;
        super.notifyDataSetChanged();
    }

    /**
     * Only shifts the click positions and does not call the base notifyDataSetChanged, so the grid
     * is not redrawn. After calls with 2 and then 5, the old position is 2 and the new one is 5.
     */
    public void notifyDataSetChanged(int clickPosition) {
        this.mOldClickPosition = mNewClickPosition;
        this.mNewClickPosition = clickPosition;
    }

//nc 开关动画
    private void ncSwitchOpen(View view) {
        // Shows the view and then grows its height from 0 to 30dp, converted to pixels for the
        // current screen density.
        view.setVisibility(View.VISIBLE);
        creatNcAnimator(view, 0, PublicFun.dp2px(TrustAccessApp.getContext(), 30)).start();

    }

    /**
     * On each frame the current int value is written into the view's layout height and the params
     * are set again so the layout updates. The caller has to start the returned animator.
     */
    private ValueAnimator creatNcAnimator(final View v, int start, int end) {
        ValueAnimator anim = ValueAnimator.ofInt(start, end);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = value ;
                v.setLayoutParams(layoutParams);
            }
        });
        return anim;
    }

    //显示 nc 连接管理界面

    private void popNcSwitchButton(PopupWindow popupWindow, View anchor) {
        // The popup takes the anchor's measured width, so the anchor must already be measured. It
        // drops down 2 pixels higher than the anchor's bottom edge, and it is neither focusable
        // nor outside-touchable.
        popupWindow.setWidth(anchor.getMeasuredWidth());
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        popupWindow.setClippingEnabled(false);
        popupWindow.showAsDropDown(anchor, 0, -2);
    }

    //隐藏 nc 连接管理界面
    private void dismissNcSwitchButtons(PopupWindow popupWindow) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * OK clears the auth error, sets NEED_LOGIN_AGAIN, opens LoginActivity and finishes the
     * context as a MainActivity. Cancel, labelled with the show-log text, opens LogActivity and
     * clears only the auth error.
     */
    private void showErrorDialog(final Context context,String err) {
        final VsgDialog dialog = new VsgDialog(context, VsgDialog.DialogType.WARNING);
        dialog.setForLogin();
        dialog.setDialogTitle(context.getApplicationContext().getString(R.string.vsg_dialog_common_tilte));
        dialog.setDialgText(err);
        dialog.setCancelButtonText(context.getApplicationContext().getString(R.string.show_log));
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AuthStateManager.getStateManager().clearAuthError();
                AuthStateManager.getStateManager().setAuthState(AuthStateManager.AuthState.NEED_LOGIN_AGAIN);
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                ((MainActivity)context).finish();
                dialog.dismiss();
            }
        });
        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, LogActivity.class);
                context.startActivity(intent);
                AuthStateManager.getStateManager().clearAuthError();
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Child views of one cell, kept as the cell's tag so a recycled cell can be rebound without
     * lookups.
     */
    class ViewHolder {
        private ImageView ivIcon;
        private Switch switchButton;
        private LinearLayout linearlayout;
        private TextView tvTitle;
        private TextView tvState;
        private ImageView ivLinkIcon;
        private PopupWindow popupWindow;
    }
}
