/*
 * Shows the signed-in user's web, web VPN and network tunnel resources as three grids, with a
 * search box that filters them and suggests names. Resource lists are read once from the VPN
 * profile in onCreate, and filtered copies are kept beside them so that grid clicks map positions
 * onto the list the grid is showing. A web or web VPN click asks the gateway service for a
 * redirect URL and opens it in a viewer activity. Auth, tunnel and gateway-reachability listeners
 * are registered in onStart and removed in onStop; tunnel events refresh the tunnel grid and write
 * log lines.
 */
package com.torbezo.trustaccess.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.logic.TrustAccessApp;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.data.profile.NcTunnelInfo;
import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.sdks.data.profile.WebResourceInfo;
import com.torbezo.trustaccess.sdks.data.profile.WebvpnResourceInfo;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.sdks.logic.TunnelStateManager;
import com.torbezo.trustaccess.sdks.tools.LogManager;
import com.torbezo.trustaccess.ui.adapter.NcGridViewAdapter;
import com.torbezo.trustaccess.ui.adapter.WebGridViewAdapter;
import com.torbezo.trustaccess.ui.adapter.WebvpnGridViewAdapter;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDialog;
import com.torbezo.trustaccess.ui.vsgcustom.VsgGridView;
import com.torbezo.trustaccess.ui.vsgcustom.VsgProgress;
import com.torbezo.trustaccess.ui.vsgcustom.VsgSearchView;

import java.util.ArrayList;
import java.util.List;

public class MainPageFragment extends Fragment implements AuthStateManager.AuthStateListener, TunnelStateManager.TunnelStateListener,
        VsgSearchView.SearchViewListener, VSGService.GatewayAccessibilityListener {
    private final String TAG = "MainPageFragment";

    /**
     * Shared auth state singleton. It is used both for listener callbacks and for the error code
     * shown in the error dialog.
     */
    protected AuthStateManager mAuthStateManager = null;
    /**
     * Stays null when the profile has no tunnels to display, so tunnel listener registration is
     * skipped entirely in that case.
     */
    private TunnelStateManager mTunnelStateManager = null;

    /**
     * Full lists from the profile. The search methods filter these into the m...SearchResult lists
     * below and leave the full lists unchanged.
     */
    private ArrayList<WebResourceInfo> mWebResourceInfos;
    private ArrayList<WebvpnResourceInfo> mWebvpnResourceInfos;
    private ArrayList<NcTunnelInfo> mNcTunnelInfos;

    private WebGridViewAdapter mWebGridViewAdapter;
    private NcGridViewAdapter mNcPageGridViewAdapter;
    private WebvpnGridViewAdapter mWebvpnGridViewAdapter;

    private VsgProgress mAccessResProgress;
    /**
     * Position in the filtered web or web VPN list of the last clicked item, kept so the redirect
     * can be rebuilt later in authSuccessCallback.
     */
    private int mBSPosition;
    /**
     * 0 means the click came from the web grid and 1 from the web VPN grid. It selects which
     * search-result list mBSPosition indexes, and the redirect type passed to the service (1 or
     * 2).
     */
    private int mBSType;

    private BaseAdapter mSearchCompleteAdapter;
    /**
     * Suggestion names shown by mSearchCompleteAdapter, which reads this list live on every
     * getCount and getView.
     */
    private List<String> mSearchTextList;
    private VsgSearchView mSearchView;
    private ArrayList<NcTunnelInfo> mNcSearchResult;
    private ArrayList<WebResourceInfo> mWebSearchResult;
    private ArrayList<WebvpnResourceInfo> mWebvpnSearchResult;

    private TextView mGatewayAccessNotice;

    /**
     * Created when the fragment is constructed. Callbacks post grid refreshes through it so that
     * they run on that thread's looper.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: the size check below and both search methods read the lists it fills.
        getData();
        mAuthStateManager = AuthStateManager.getStateManager();
        // Tunnel state events are only listened for when at least one tunnel is displayed.
        if (mNcTunnelInfos.size() != 0) {
            mTunnelStateManager = TunnelStateManager.getStateManager();
        }
        // With a null keyword both calls only create their lists and adapters; the filtering
        // branches, which would dereference the keyword, run only on later calls. Running them
        // here, before onCreateView, means the adapters exist when the grids and search view are
        // wired up.
        getSearchAutoCompleteData(null);
        getSearchResultData(null);
    }

    @Override
    public void gatewayAccessibilityChanged(boolean gatewayAccess) {
        // The notice view exists only after onCreateView, so a change arriving before then is
        // ignored. The notice is visible while the gateway is unreachable.
        if (mGatewayAccessNotice != null) {
            mGatewayAccessNotice.setVisibility(gatewayAccess ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mAuthStateManager != null) {
            mAuthStateManager.registerListener(this);
        }
        if (mTunnelStateManager != null) {
            mTunnelStateManager.registerListener(this);
        }
        // Refreshes tunnel states that may have changed while the fragment was stopped and not
        // listening.
        if(mNcPageGridViewAdapter != null) {
            mNcPageGridViewAdapter.notifyDataSetChanged();
        }
        // Sets the notice from the current reachability so it is right before the listener below
        // reports any change.
        if (mGatewayAccessNotice != null) {
            mGatewayAccessNotice.setVisibility(VSGService.getInstance().getGatewayAccessiblity() ? View.GONE : View.VISIBLE);
        }
        VSGService.getInstance().registerGatewayAccessibilityListener(MainPageFragment.this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAuthStateManager != null) {
            mAuthStateManager.unregisterListener(this);
        }
        if (mTunnelStateManager != null) {
            mTunnelStateManager.unregisterListener(this);
        }
        // Each registration in onStart has an unregistration here, so a stopped fragment gets no
        // callbacks.
        VSGService.getInstance().unregisterGatewayAccessibilityListener(MainPageFragment.this);
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy so that a dialog still showing is dismissed while the
        // activity is still around.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View pageView = inflater.inflate(R.layout.fragment_main_page, container, false);
        mGatewayAccessNotice = pageView.findViewById(R.id.gateway_access);
        final VsgGridView webGridView = pageView.findViewById(R.id.web_gridview);
        webGridView.setAdapter(mWebGridViewAdapter);
        webGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index the filtered result list, which holds the same items the grid
                // shows. Items whose display value is 2 do nothing when clicked.
                if(mWebSearchResult.get(position).getDisplay() == 2) {
                    return;
                }

                mBSPosition = position;
                mBSType = 0;
                webResourceConnect();
            }
        });

        final VsgGridView webvpnGridView = pageView.findViewById(R.id.webvpn_gridview);
        webvpnGridView.setAdapter(mWebvpnGridViewAdapter);
        webvpnGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same handling as the web grid, but mBSType 1 makes webResourceConnect read from
                // mWebvpnSearchResult.
                if (mWebvpnSearchResult.get(position).getDisplay() == 2) {
                    return;
                }

                mBSPosition = position;
                mBSType = 1;
                webResourceConnect();
            }
        });

        final VsgGridView ncGridView = pageView.findViewById(R.id.nc_gridview);
        // Tunnel tiles get no click listener here; only their adapter is set.
        ncGridView.setAdapter(mNcPageGridViewAdapter);

        mSearchView = pageView.findViewById(R.id.search);
        mSearchView.setSearchViewListener(this);
        mSearchView.setAutoCompleteAdapter(mSearchCompleteAdapter);
        return pageView;
    }

    private void getData() {
        mWebResourceInfos = VpnProfile.getVpnProfile().getDisplayWebResourceInfos();
        mWebvpnResourceInfos = VpnProfile.getVpnProfile().getDisplayWebvpnResourceInfos();
        mNcTunnelInfos = VpnProfile.getVpnProfile().getDisplayNcTunnelInfos();
    }

    /**
     * Rebuilds the suggestion list from a keyword with a case-insensitive substring match after
     * trimming. For example, " Mail " becomes "mail", which matches "WebMail". Web names come
     * first, then web VPN names, then tunnel names. A null keyword is only safe on the first call,
     * which just creates the list.
     */
    private void getSearchAutoCompleteData(String keyword) {
        if (null == mSearchTextList) {
            mSearchTextList = new ArrayList<>();
        } else {
            mSearchTextList.clear();

            for (int i = 0; i < mWebResourceInfos.size(); i++) {
                String name = mWebResourceInfos.get(i).getName();
                if (name.toLowerCase().contains(keyword.trim().toLowerCase())) {
                    mSearchTextList.add(name);
                }
            }
            for (int i = 0; i < mWebvpnResourceInfos.size(); i++) {
                String name = mWebvpnResourceInfos.get(i).getName();
                if (name.toLowerCase().contains(keyword.trim().toLowerCase())) {
                    mSearchTextList.add(name);
                }
            }

            for (int i = 0; i < mNcTunnelInfos.size(); i++) {
                NcTunnelInfo ncTunnelInfo = mNcTunnelInfos.get(i);
                // Only tunnels with status 1 that are not marked as included are offered. The same
                // rule is applied to tunnel search results.
                if (ncTunnelInfo.getStatus() == 1 && !ncTunnelInfo.isIncluded()) {
                    String name = ncTunnelInfo.getName();
                    if (name.toLowerCase().contains(keyword.trim().toLowerCase())) {
                        mSearchTextList.add(name);
                    }
                }
            }
        }
        // The first call creates the adapter. Later calls tell it to redraw from the rebuilt list.
        if (mSearchCompleteAdapter == null) {
            mSearchCompleteAdapter = new SearchListAdapter();
        } else {
            mSearchCompleteAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void authFailedCallback(int errorCode, String description) {
    }

    /**
     * Writes a log line for any state that has a message resource (-1 means none). It then drives
     * the progress dialog around the GMT-date step and opens the pending redirect when that step
     * succeeds.
     */
    @Override
    public void authSuccessCallback(AuthStateManager.AuthState state, String description) {
        AuthAndTunnelStateIDMap authAndTunnelStateIDMap = new AuthAndTunnelStateIDMap();
        int id = authAndTunnelStateIDMap.getAuthStateID(state);
        if (id != -1) {
            LogManager.writeLog(TrustAccessApp.getContext().getString(id));
        }

        switch (state) {
            case GET_DATE_GMT:
                showProgressDialog();
                break;
            case GET_DATE_GMT_SUCCESS:
                dismissProgressDialog();
                // A major version of 0 is rejected with an error dialog instead of building a
                // redirect URL.
                if (UserProfile.getUserProfile().getVersionMajor() == 0) {
                    showErrorDialog(getString(R.string.bs_resource_not_support_major0));
                } else {
                    // mBSPosition and mBSType still hold the values from the last grid click, so
                    // this must follow a click. It repeats the work of webResourceConnect.
                    String uri = VSGService.getInstance().getResourceRedirectUrl(
                            mBSType == 0 ? mWebSearchResult.get(mBSPosition).getName() : mWebvpnSearchResult.get(mBSPosition).getName(),
                            mBSType == 0 ? 1 : 2);
                    Log.i(TAG, "bs uri:" + uri);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Filters the three full lists into the search-result lists by the same trimmed,
     * case-insensitive substring match as the suggestions, then pushes each result into its grid
     * adapter. On the first call the lists are empty and each adapter is created on the full list,
     * with the result list filled to match it. From then on, grid positions line up with the
     * result lists.
     */
    private void getSearchResultData(String keyword) {
        if (null == mNcSearchResult) {
            mNcSearchResult = new ArrayList<NcTunnelInfo>();
        } else {
            mNcSearchResult.clear();
            for (int i = 0; i < mNcTunnelInfos.size(); i++) {
                NcTunnelInfo ncTunnelInfo = mNcTunnelInfos.get(i);
                if (ncTunnelInfo.getStatus() == 1 && !ncTunnelInfo.isIncluded()) {
                    if (ncTunnelInfo.getName().toLowerCase().contains(keyword.trim().toLowerCase())) {
                        mNcSearchResult.add(ncTunnelInfo);
                    }
                }
            }
        }

        if (null == mWebSearchResult) {
            mWebSearchResult = new ArrayList<WebResourceInfo>();
        } else {
            mWebSearchResult.clear();
            for (int i = 0; i < mWebResourceInfos.size(); i++) {
                WebResourceInfo webResourceInfo = mWebResourceInfos.get(i);
                if (webResourceInfo.getName().toLowerCase().contains(keyword.trim().toLowerCase())) {
                    mWebSearchResult.add(webResourceInfo);
                }
            }
        }

        if (null == mWebGridViewAdapter) {
            mWebGridViewAdapter = new WebGridViewAdapter(getContext(), mWebResourceInfos);
            // Copies the full list so a click before any search still finds the item at that
            // position.
            mWebSearchResult.clear();
            mWebSearchResult.addAll(mWebResourceInfos);
        } else {
            // Later searches hand the filtered list to the adapter through its list-taking
            // notifyDataSetChanged overload.
            mWebGridViewAdapter.notifyDataSetChanged(mWebSearchResult);
        }

        if (null == mWebvpnSearchResult) {
            mWebvpnSearchResult = new ArrayList<WebvpnResourceInfo>();
        } else {
            mWebvpnSearchResult.clear();
            for (int i = 0; i < mWebvpnResourceInfos.size(); i++) {
                WebvpnResourceInfo webvpnResourceInfo = mWebvpnResourceInfos.get(i);
                if (webvpnResourceInfo.getName().toLowerCase().contains(keyword.trim().toLowerCase())) {
                    mWebvpnSearchResult.add(webvpnResourceInfo);
                }
            }
        }

        if (null == mWebvpnGridViewAdapter) {
            mWebvpnGridViewAdapter = new WebvpnGridViewAdapter(getContext(), mWebvpnResourceInfos);
            mWebvpnSearchResult.clear();
            mWebvpnSearchResult.addAll(mWebvpnResourceInfos);
        } else {
            mWebvpnGridViewAdapter.notifyDataSetChanged(mWebvpnSearchResult);
        }

        if (null == mNcPageGridViewAdapter) {
            mNcPageGridViewAdapter = new NcGridViewAdapter(getContext(), mNcTunnelInfos);
            mNcSearchResult.clear();
            mNcSearchResult.addAll(mNcTunnelInfos);
        } else {
            mNcPageGridViewAdapter.notifyDataSetChanged(mNcSearchResult);
        }
    }

    private void showProgressDialog() {
        if (null == mAccessResProgress) {
            mAccessResProgress = new VsgProgress(getActivity());
        }
        // Skips showing when the host activity is finishing, because a dialog cannot be shown over
        // a closing window.
        if(!getActivity().isFinishing()) {
            if (!mAccessResProgress.isShowing()) {
                mAccessResProgress.show();
            }
        }
    }

    private void dismissProgressDialog() {
        if (mAccessResProgress != null) {
            mAccessResProgress.dismiss();
            // Dropping the reference makes the next showProgressDialog build a new dialog for the
            // current activity.
            mAccessResProgress = null;
        }
    }

    /**
     * Feeds the search view's suggestion dropdown from mSearchTextList. Each row inflates a fresh
     * item view and sets the name text.
     */
    private class SearchListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mSearchTextList.size();
        }

        @Override
        public String getItem(int position) {
            return mSearchTextList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, since suggestions are plain strings with no key of
            // their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View contentView = inflater.inflate(R.layout.search_tips_item, parent, false);
            TextView textView = contentView.findViewById(R.id.tips_tv);
            textView.setText(mSearchTextList.get(position));
            return contentView;
        }

        class ViewHolder {
            TextView mTextView;
        }
    }

    /**
     * The tunnel name is put in brackets before the state message in the log. The grid refresh is
     * posted through mHandler, so the adapter is updated on the handler's thread whatever thread
     * delivers this callback.
     */
    @Override
    public void tunnelSuccessCallback(String tunnelName, TunnelStateManager.TunnelState state) {
        AuthAndTunnelStateIDMap authAndTunnelStateIDMap = new AuthAndTunnelStateIDMap();
        if (authAndTunnelStateIDMap.getTunnelStateID(state) != -1) {
            if (tunnelName != null) {
                LogManager.writeLog("[" + tunnelName + "]" + getString(authAndTunnelStateIDMap.getTunnelStateID(state)));
            }
        }
        mHandler.post(new Runnable() {
            @Override public void run() {
                mNcPageGridViewAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Mirrors tunnelSuccessCallback but looks up the message for the error state.
     */
    @Override
    public void tunnelFailedCallback(String tunnelName, TunnelStateManager.TunnelErrorState errorState) {
        AuthAndTunnelStateIDMap authAndTunnelStateIDMap = new AuthAndTunnelStateIDMap();
        if (authAndTunnelStateIDMap.getTunnelErrorStateID(errorState) != -1) {
            if (tunnelName != null) {
                LogManager.writeLog("[" + tunnelName + "]" + getString(authAndTunnelStateIDMap.getTunnelErrorStateID(errorState)));
            }
        }
        mHandler.post(new Runnable() {
            @Override public void run() {
                mNcPageGridViewAdapter.notifyDataSetChanged();
            }
        });
    }

    private void ncTunnelAutoConnect() {
        String uri = VSGService.getInstance().getNcAutoConnectResourceCmd();
        if (uri != null && !uri.equals("")) {
            String cmd = VSGService.getInstance().decodeResourceCmd(uri);
            Log.i("TrustAccess", "cmd:" + cmd);
            String scheme = cmd.toLowerCase();
            if (scheme.startsWith("https://") || scheme.startsWith("http://")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cmd)));
            }
        }
    }

    /**
     * Called on a grid click once mBSPosition and mBSType are set. For a web item at position 3 it
     * asks for the redirect of mWebSearchResult.get(3)'s name with type 1, then opens that URL.
     */
    private void webResourceConnect() {
        if (UserProfile.getUserProfile().getVersionMajor() == 0) {
            showErrorDialog(getString(R.string.bs_resource_not_support_major0));
        } else {
            String uri = VSGService.getInstance().getResourceRedirectUrl(
                    mBSType == 0 ? mWebSearchResult.get(mBSPosition).getName() : mWebvpnSearchResult.get(mBSPosition).getName(),
                    mBSType == 0 ? 1 : 2);
            Log.i(TAG, "bs uri:" + uri);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }
    }

    /**
     * Runs over all profile tunnels, not just the displayed ones. For those with status 1 and
     * negotiate mode 1 it logs the error-state message if there is one, and otherwise the
     * tunnel-state message. It then tries the auto-connect command and refreshes the tunnel grid.
     */
    @Override
    public void autoStartTunnelsFinishCallback() {
        AuthAndTunnelStateIDMap authAndTunnelStateIDMap = new AuthAndTunnelStateIDMap();
        for(NcTunnelInfo item : VpnProfile.getVpnProfile().getNcTunnelInfos()) {
            if (item.getStatus() == 1 && item.getNegotiateMode() == 1) {
                if(authAndTunnelStateIDMap.getTunnelErrorStateID(item.getTunnelErrorState()) != -1
                        && item.getName() != null) {
                    LogManager.writeLog("[" + item.getName() + "]" + getString(authAndTunnelStateIDMap.getTunnelErrorStateID(item.getTunnelErrorState())));
                } else if (authAndTunnelStateIDMap.getTunnelStateID(item.getTunnelState()) != -1
                        && item.getName() != null) {
                    LogManager.writeLog("[" + item.getName() + "]" + getString(authAndTunnelStateIDMap.getTunnelStateID(item.getTunnelState())));
                }
            }
        }

        ncTunnelAutoConnect();
        mHandler.post(new Runnable() {
            @Override public void run() {
                mNcPageGridViewAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRefreshAutoComplete(String text) {
        getSearchAutoCompleteData(text);
    }

    @Override
    public void onSearch(String searchKeyWord) {
        getSearchResultData(searchKeyWord);
    }

    /**
     * Puts the full lists back into the adapters and resets the web and web VPN result lists to
     * match. Clicks then index the full lists again.
     */
    @Override
    public void onSearchReturn() {
        mWebGridViewAdapter.notifyDataSetChanged(mWebResourceInfos);
        mNcPageGridViewAdapter.notifyDataSetChanged(mNcTunnelInfos);
        mWebSearchResult.clear();
        mWebSearchResult.addAll(mWebResourceInfos);
        mWebvpnGridViewAdapter.notifyDataSetChanged(mWebvpnResourceInfos);
        mWebvpnSearchResult.clear();
        mWebvpnSearchResult.addAll(mWebvpnResourceInfos);
    }

    private void showErrorDialog(String err_description) {
        // Captured when the dialog is built, so the OK handler acts on the error that was current
        // at that moment.
        final int error = mAuthStateManager.getAuthErrorCode();
        final VsgDialog dialog = new VsgDialog(getActivity(), VsgDialog.DialogType.WARNING);
        dialog.setForLogin();
        dialog.setDialogTitle(getString(R.string.vsg_dialog_common_tilte));
        dialog.setDialgText(err_description);
        dialog.setCancelButtonText(getString(R.string.show_log));
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAuthStateManager.clearAuthError();
                // When the server reports that the user's session was not found, OK logs out,
                // marks that a new login is needed and opens the login screen.
                if (error == AuthStateManager.AuthStateCode.USER_SESSION_NOT_FOUND) {
                    VSGService.getInstance().logout(getActivity(), null);
                    AuthStateManager.getStateManager().setAuthState(AuthStateManager.AuthState.NEED_LOGIN_AGAIN);
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
                dialog.dismiss();
            }
        });
        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button is labelled as show-log and opens the log screen before
                // clearing the error.
                Intent intent = new Intent(getActivity(), LogActivity.class);
                startActivity(intent);
                mAuthStateManager.clearAuthError();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
