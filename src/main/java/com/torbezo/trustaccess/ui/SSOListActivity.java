/*
 * Lists resources whose single sign-on credentials the user may edit, and opens SSOActivity for a
 * tapped entry. Each onResume rebuilds mSSOInfos from the web, webvpn and TCP resource lists of
 * the shared VpnProfile and attaches a new adapter, so edits made in SSOActivity appear on return.
 * The adapter shows only resource names. The click listener copies the chosen entry's fields into
 * the extras SSOActivity reads.
 */
package com.torbezo.trustaccess.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.sdks.data.profile.TcpResourceInfo;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.sdks.data.profile.WebResourceInfo;
import com.torbezo.trustaccess.sdks.data.profile.WebvpnResourceInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class SSOListActivity extends AppCompatBaseActivity {

    /**
     * Rows map one-to-one, in order, onto this list, so the adapter and click listener both index
     * it by position.
     */
    private ArrayList<SSOResourceInfo> mSSOInfos;
    private ListView mSSOListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_list);

        ActionBar actionBar = getSupportActionBar();

        ViewGroup customTitleView =
                (ViewGroup) LayoutInflater.from(SSOListActivity.this).inflate(R.layout.common_actionbar_title, new LinearLayout(SSOListActivity.this), false);
        RelativeLayout returnGroup = (RelativeLayout) customTitleView.findViewById(R.id.return_group);
        TextView titleTextView = (TextView) customTitleView.findViewById(R.id.common_title);
        titleTextView.setText(R.string.sso_resource);
        returnGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        actionBar.setCustomView(customTitleView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setElevation(0);


        // The click listener is set once here; the adapter is attached in onResume, where the data
        // is read.
        this.mSSOListView = (ListView) findViewById(R.id.sso_list);
        this.mSSOListView.setOnItemClickListener(new SSOListClickListener());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new list each time; the adapter reads this field directly, so the adapter created
        // below sees the current entries.
        this.mSSOInfos = new ArrayList<SSOResourceInfo>();

        VpnProfile vpnProfile = VpnProfile.getVpnProfile();
        ArrayList<WebResourceInfo> webResourceInfos = vpnProfile.getWebResourceInfos();
        for(int index = 0; index < webResourceInfos.size(); index++) {
            WebResourceInfo info = webResourceInfos.get(index);
            // An entry is kept when its SSO type is neither 0 nor 4 and its modifiable flag is
            // exactly 1; web resources must also not be group shortcut resources. For example,
            // type 2 with flag 1 is listed, and flag 0 is skipped. Since the flag must be 1, the
            // last constructor argument is always true here.
            if (info.getSsoType() != 0 && info.getSsoType() != 4 &&
                    info.getSsoModifiable() == 1 && !info.isGroupShortCutResource()) {
                this.mSSOInfos.add(new SSOResourceInfo(info.getMapid(), info.getName(), SSOResourceInfo.SSOTYPE.WEB, info.getSsoName(), info.getSsoPwd(), info.getSsoModifiable() != 0));
            }
        }

        // Same test without the group shortcut check. Web, then webvpn, then TCP entries fix the
        // display order.
        ArrayList<WebvpnResourceInfo> webvpnResourceInfos = VpnProfile.getVpnProfile().getWebvpnResourceInfos();
        for(int index = 0; index < webvpnResourceInfos.size(); index++) {
            WebvpnResourceInfo info = webvpnResourceInfos.get(index);
            if (info.getSsoType() != 0 && info.getSsoType() != 4 &&
                    info.getSsoModifiable() == 1) {
                this.mSSOInfos.add(new SSOResourceInfo(info.getMapid(), info.getName(), SSOResourceInfo.SSOTYPE.WEBVPN, info.getSsoName(), info.getSsoPwd(), info.getSsoModifiable() != 0));
            }
        }

        ArrayList<TcpResourceInfo> tcpResourceInfos = VpnProfile.getVpnProfile().getTcpResourceInfos();
        for(int index = 0; index < tcpResourceInfos.size(); index++) {
            TcpResourceInfo info = tcpResourceInfos.get(index);
            if (info.getSsoType() != 0 && info.getSsoType() != 4 &&
                    info.getSsoModifiable() == 1) {
                this.mSSOInfos.add(new SSOResourceInfo(info.getMapid(), info.getName(), SSOResourceInfo.SSOTYPE.TCP, info.getSsoName(), info.getSsoPwd(), info.getSsoModifiable() != 0));
            }

        }

        // With no entries, the notice is shown and the adapter is dropped, so the list stays empty.
        if (this.mSSOInfos.size() == 0) {
            TextView noticeView = (TextView) findViewById(R.id.sso_notice);
            noticeView.setVisibility(View.VISIBLE);
            this.mSSOListView.setAdapter(null);
        } else {
            findViewById(R.id.sso_notice).setVisibility(View.GONE);
            this.mSSOListView.setAdapter(new SSOListAdapter());
        }
    }

    /**
     * One listed row's values in the form SSOActivity's extras expect.
     */
    static class SSOResourceInfo implements Serializable {
        String mMapId;
        String mResourceName;
        SSOTYPE mType;
        String mUserName;
        String mPassword;
        boolean mIsModifiable;

        public SSOResourceInfo(String id, String name, SSOTYPE type, String userName, String password, boolean isModifiable) {
            this.mMapId = id;
            this.mResourceName = name;
            this.mType = type;
            this.mUserName = userName;
            this.mPassword = password;
            this.mIsModifiable = isModifiable;
        }


        /**
         * Resource kind; its name(), such as "TCP", is the type text SSOActivity shows.
         */
        enum SSOTYPE {
            WEB,
            WEBVPN,
            TCP
        }
    }

    private class SSOListAdapter extends BaseAdapter {
        private ViewHolder holder;

        @Override
        public int getCount() {
            return mSSOInfos.size();
        }

        @Override
        public String getItem(int position) {
            return mSSOInfos.get(position).mResourceName;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as id, so ids refer to rows of the current rebuild only.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row caches its TextView in a holder stored as the view's tag; a recycled row
            // reads the holder back and skips findViewById.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(SSOListActivity.this);
                convertView = inflater.inflate(R.layout.sso_list_item, parent, false);
                holder = new ViewHolder();
                holder.mTextView = (TextView) convertView.findViewById(R.id.sso_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.mTextView.setText(getItem(position));

            return convertView;
        }

        class ViewHolder {
            TextView mTextView;
        }
    }

    private class SSOListClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Valid because rows match mSSOInfos one-to-one; position 0 is the first web entry, if
            // any.
            SSOResourceInfo info = mSSOInfos.get(position);

            Bundle bundle = new Bundle();
            bundle.putString(SSOActivity.KEY_SSO_NAME, info.mResourceName);
            // The enum travels as its name string, the form SSOActivity places in its type field.
            bundle.putString(SSOActivity.KEY_SSO_TYPE, info.mType.name());
            bundle.putString(SSOActivity.KEY_SSO_USER_NAME, info.mUserName);
            bundle.putString(SSOActivity.KEY_SSO_USER_PASSWORD, info.mPassword);
            bundle.putString(SSOActivity.KEY_SSO_MAPID, info.mMapId);
            bundle.putBoolean(SSOActivity.KEY_SSO_MODIFIABLE, info.mIsModifiable);

            Intent intent = new Intent(SSOListActivity.this, SSOActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }

    }

}
