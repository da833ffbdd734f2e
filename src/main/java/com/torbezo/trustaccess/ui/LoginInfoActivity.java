/*
 * Shows the signed-in user's session details: the user name, virtual IPv4 and IPv6 addresses and
 * the gateway of the most recently used server, and once a second the online state, time since
 * login and tunnel traffic counters. A background thread posts message 0 to mHandler every second,
 * and the handler refreshes the views on the main thread. onDestroy sets mTerminate to end that
 * loop.
 */
package com.torbezo.trustaccess.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

import java.util.ArrayList;
import java.util.Date;

public class LoginInfoActivity extends AppCompatBaseActivity {

	private TextView mUsername;
	private TextView mUserstate;
	private TextView mLoginTime;
	private TextView mVirtualAddress;
	private TextView mGatewayAddress;
	private TextView mNCRecelen;
	private TextView mNCRecenum;
	private TextView mNCSendlen;
	private TextView mNCSendnum;
	private Thread mThread;
	/**
	 * volatile so the worker thread sees the value set on the main thread in onDestroy.
	 */
	private volatile boolean mTerminate = false;
	
	/**
	 * Built during construction on the main thread, so handleMessage runs there and may touch
	 * views; only what == 0 triggers a refresh.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			if( msg.what == 0 )
			{
				updateData();
			}
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_info);
		ActionBar actionBar=getSupportActionBar();
		ViewGroup actionBarTitle = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.common_actionbar_title, new LinearLayout(this),
				false);
		RelativeLayout returnGroup = (RelativeLayout) actionBarTitle.findViewById(R.id.return_group);
		TextView titleText=(TextView)actionBarTitle.findViewById(R.id.common_title);
		titleText.setText(R.string.userlogininfo);
		returnGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginInfoActivity.this.finish();
			}
		});
		actionBar.setCustomView(actionBarTitle);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setElevation(0);

		mUsername = (TextView)findViewById(R.id.username);
		mUserstate = (TextView)findViewById(R.id.userstate);
		mLoginTime = (TextView)findViewById(R.id.login_time);
		mVirtualAddress = (TextView)findViewById(R.id.virtual_address);
		mVirtualAddress.setSelected(true);
		mGatewayAddress = (TextView)findViewById(R.id.gateway_address);
		mGatewayAddress.setSelected(true);
		mNCRecelen = (TextView)findViewById(R.id.NC_recelen);
		mNCRecenum = (TextView)findViewById(R.id.NC_recenum);
		mNCSendlen = (TextView)findViewById(R.id.NC_sendlen);
		mNCSendnum = (TextView)findViewById(R.id.NC_sendnum);

		mUsername.setText(UserProfile.getUserProfile().getUserName());
		mVirtualAddress.setText(VSGService.getInstance().getVirtualIp());
		// The two addresses are joined with ";" only when both are non-empty; this text overwrites
		// the IPv4-only text set just above.
		String addressString="";

		if(VSGService.getInstance().getVirtualIp()!=null){
			addressString="".concat(VSGService.getInstance().getVirtualIp());
		}

		if(VSGService.getInstance().getVirtualIpV6()!=null&&!VSGService.getInstance().getVirtualIpV6().equals("")){
			if(VSGService.getInstance().getVirtualIp()!=null&&!VSGService.getInstance().getVirtualIp().equals("")){
				addressString=addressString.concat(";");
			}
			addressString=addressString.concat(VSGService.getInstance().getVirtualIpV6());
		}

		mVirtualAddress.setText(addressString);
		mGatewayAddress.setText(getGatewayAddress());
		
		updateViewThread();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mTerminate = true;
	}
	
	private String getLoginTime() {
		
		// Elapsed seconds since login are split into days and hh:mm:ss, so 90061 seconds gives "1
		// <day> 01:01:01".
		Long between_s = ( Long.valueOf(new Date(System.currentTimeMillis()).getTime()
				- AuthStateManager.getStateManager().getUserLoginTime()) / 1000);
		Long days = between_s / (60 * 60 * 24);
		Long hours = (between_s - days*60*60*24) / (60 * 60);
		Long minutes = (between_s - days*60*60*24 - hours*60*60) / (60);
		Long seconds = between_s - days*60*60*24 - hours*60*60 - minutes*60;
		return String.format("%d %s %02d:%02d:%02d", days, getString(R.string.day), hours, minutes, seconds);
	}
	
	private String getGatewayAddress() {
		// Takes the gateway of the server record with the latest time, or "" when there is none,
		// closing the source on both paths.
		VsgDataSource dataSource = new VsgDataSource(this);
		dataSource.open();
		ArrayList<VsgDataSource.ServerInfo> servers = dataSource.getServerInfoByDescendingTime();
		if(servers==null ||servers.size()==0) {
			dataSource.close();
			return "";
		}
		String gateway = servers.get(0).getGateway();
		dataSource.close();
		return gateway;
	}
	
	//NC 获取流量数据
	private void getNCFlowCount() {
		// Single-element arrays act as out-parameters; getVirtualFlow takes the send pair before
		// the receive pair.
		int[] recvcount = new int[1];
		int[] recvbytes = new int[1];
		int[] sendcount = new int[1];
		int[] sendbytes = new int[1];
		VSGService.getInstance().getVirtualFlow(sendcount, sendbytes, recvcount, recvbytes);
		// Byte counts under 1024 show in bytes, under 1M in KB and larger ones in M, with one
		// decimal: 1536 shows as "1.5KB".
		if (recvbytes[0] < 1024) {
			mNCRecelen.setText(String.valueOf(recvbytes[0])+"B");
		} else if (recvbytes[0] < (1<<20)) {
			mNCRecelen.setText(String.format("%.1f",((float)recvbytes[0]/1024))+"KB");
		}else if(recvbytes[0] >= (1<<20)){
			mNCRecelen.setText(String.format("%.1f",((float)recvbytes[0]/(float)(1<<20)))+"M");
		}
		mNCRecenum.setText(String.valueOf(recvcount[0])+" " + getString(R.string.packet));

		if (sendbytes[0] < 1024) {
			mNCSendlen.setText(String.valueOf(sendbytes[0])+"B");
		} else if (sendbytes[0] < (1<<20)) {
			mNCSendlen.setText(String.format("%.1f",((float)sendbytes[0]/1024))+"KB");
		}else if(sendbytes[0] >= (1<<20)){
			mNCSendlen.setText(String.format("%.1f",((float)sendbytes[0]/(float)(1<<20)))+"M");
		}
		mNCSendnum.setText(String.valueOf(sendcount[0])+" " + getString(R.string.packet));
	}
	
	private void updateData() {
		// Shows logged in only when the user state is ON_LINE; every other state shows logged out.
		mUserstate.setText(AuthStateManager.getStateManager().getUserState().equals(AuthStateManager.UserState.ON_LINE) ? R.string.userstate_login:R.string.userstate_logout);
		mLoginTime.setText(getLoginTime());
		getNCFlowCount();
	}
	
	private void updateViewThread() {
		
		mThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The first refresh is posted at once, then one every second; an interrupt is
				// printed and the loop keeps going until mTerminate is set.
				while(!mTerminate)
				{
					try {

						mHandler.sendEmptyMessage(0);
						Thread.sleep(1000);						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
			}
		});
		mThread.start();
	}
	
}
