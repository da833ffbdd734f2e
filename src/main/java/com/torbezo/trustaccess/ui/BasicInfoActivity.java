/*
 * Shows device and network details: app version, OS release, brand, local Wi-Fi and mobile
 * IPv4/IPv6 addresses, and the DNS servers held in the VPN profile. onCreate installs a custom
 * action bar whose refresh entry reruns initData. initData fills each field, showing the
 * "disabled" text where there is no value. Local addresses come from getLocalAddress, which leaves
 * out the VPN's own virtual addresses.
 */
package com.torbezo.trustaccess.ui;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class BasicInfoActivity extends AppCompatBaseActivity{
	public static final String CONTACT_EMAIL = "support@vpn-vendor.example";
	/**
	 * Profile singleton taken once. initData and getLocalAddress read DNS and virtual addresses
	 * from it again on each refresh.
	 */
	private VpnProfile mProfile;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_basic_info);
		
		ActionBar actionBar = getSupportActionBar();
		// The throwaway LinearLayout only supplies layout params, since attachToRoot is false. The
		// inflated view is then handed to the action bar.
		ViewGroup v = (ViewGroup)LayoutInflater.from(this)
				.inflate(R.layout.basic_info_actionbar_title, 
						new LinearLayout(this),false);

		RelativeLayout returnGroup = (RelativeLayout)v.findViewById(R.id.return_group);
		TextView titleText = (TextView)v.findViewById(R.id.common_title);
		LinearLayout layoutRefresh = (LinearLayout)v.findViewById(R.id.refresh);
		layoutRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initData();
			}
		});
		
		titleText.setText(R.string.basic_info);
		returnGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		actionBar.setCustomView(v);
		// Passing only DISPLAY_SHOW_CUSTOM clears the other display flags, so only the custom view
		// shows.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setElevation(0);
	
		mProfile = VpnProfile.getVpnProfile();
		
		initData();
	}
	
	private void initData()
	{
		TextView wifiip = (TextView)findViewById(R.id.wifi_ip);
	    TextView wifiipv6 = (TextView)findViewById(R.id.wifi_ipv6);
	    wifiipv6.setSelected(true);
	    TextView mobileip = (TextView)findViewById(R.id.mobile_ip);
	    TextView mobileipv6= (TextView)findViewById(R.id.mobile_ipv6);
	    mobileipv6.setSelected(true);
	    TextView dnsv4 = (TextView)findViewById(R.id.dnsv4);
	    TextView dnsv6 = (TextView)findViewById(R.id.dnsv6);
	    dnsv6.setSelected(true);
	    TextView clientversion = (TextView)findViewById(R.id.client_version);
	    TextView osversion = (TextView)findViewById(R.id.os_version);
	    TextView devicebrand = (TextView)findViewById(R.id.device_brand);
		try {
			// Version name of this package. If the lookup throws NameNotFoundException, the field
			// is left empty.
			clientversion.setText(getPackageManager().getPackageInfo(getApplication().getPackageName(),0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			clientversion.setText("");
		}
		osversion.setText(android.os.Build.VERSION.RELEASE);
		devicebrand.setText(android.os.Build.BRAND);
		
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		// Type-based lookups. Either result may be null on a device without that network type.
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    if(wifi != null && wifi.isConnected())
        {
	    	// Reset first, so a refresh that finds no address does not keep the previous one.
	    	wifiip.setText(R.string.basic_info_disabled);
	    	wifiipv6.setText(R.string.basic_info_disabled);
	    	// getLocalAddress scans every interface regardless of network type. The Wi-Fi and
	    	// mobile rows can therefore show the same address when both networks are connected.
	    	String addrv4 = getLocalAddress(true);
	    	if(addrv4 != null)
	    	{
	    		wifiip.setText(addrv4);
	    	}
	    	
	    	String addrv6 = getLocalAddress(false);
	    	if(addrv6 != null)
	    	{
	    		wifiipv6.setText(addrv6);
	    	}
	    }
	    else
	    {
	    	wifiip.setText(R.string.basic_info_disabled);
	    	wifiipv6.setText(R.string.basic_info_disabled);
	    }
	    
	    //通过vpn分配的dns
	    dnsv4.setText(R.string.basic_info_disabled);
	    dnsv6.setText(R.string.basic_info_disabled);
	    
	    String dns = mProfile.getDns();
	    if(dns != null)
	    {
	    	dnsv4.setText(dns);
	    }
	    
	    dns = mProfile.getDnsV6();
	    if(dns != null)
	    {
	    	dnsv6.setText(dns);
	    }
	    
	    // The mobile fields are reset before the check, as the Wi-Fi fields are.
	    mobileip.setText(R.string.basic_info_disabled);
    	mobileipv6.setText(R.string.basic_info_disabled);
    	
	    if(mobile != null && mobile.isConnected())
        {
	    	String addrv4 = getLocalAddress(true);
	    	if(addrv4 != null)
	    	{
	    		mobileip.setText(addrv4);
	    	}
	    	
	    	String addrv6 = getLocalAddress(false);
	    	if(addrv6 != null)
	    	{
	    		mobileipv6.setText(addrv6);
	    	}
	    }
	}
	
	/**
	 * Returns the first non-loopback address of the requested family across all interfaces. It
	 * skips the VPN virtual address and addresses starting with "fe80", and cuts any "%" suffix,
	 * so text ending in "%wlan0" loses that part. Returns null when nothing qualifies or when
	 * SocketException is thrown.
	 */
	public String getLocalAddress(boolean ipv4)
	{
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) { 
	            NetworkInterface intf = en.nextElement(); 
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) { 
	                InetAddress inetAddress = enumIpAddr.nextElement(); 
	                if (!inetAddress.isLoopbackAddress()) 
	                { 
	                    if(ipv4 && !(inetAddress instanceof Inet4Address))
	                    {
	                    	continue;
	                    }
	                    
	                    if(!ipv4 && !(inetAddress instanceof Inet6Address))
	                    {
	                    	continue;
	                    }
	                    
	                    //排除vpn虚拟地址
	                    String addr = inetAddress.getHostAddress();
	                    // The virtual address is compared before the "%" suffix is cut, so the
	                    // IPv6 comparison is repeated below on the trimmed text.
	                    if(addr != null && ipv4 && mProfile.getVip() != null && mProfile.getVip().equals(addr))
	                    {
	                    	continue;
	                    }
	                    else if(addr != null && !ipv4 && mProfile.getVipv6() != null && mProfile.getVipv6().equals(addr))
	                    {
	                    	continue;
	                    }
	                    
	                    //排除fe80网卡地址
	                    if(addr != null && addr.startsWith("fe80"))
	                    {
	                    	continue;
	                    }
	                    
	                    //返回指定格式的地址
	                    if(addr != null && addr.contains("%"))
	                    {
	                        String []ips = addr.split("%");
	                        addr = ips[0];
	                    }
	                    
	                    //再次排除ipv6的vpn虚拟地址
	                    if(!ipv4 && mProfile.getVipv6() != null && mProfile.getVipv6().equals(addr))
	                    {
	                    	continue;
	                    }
	                    return addr;
	                } 
	            } 
	        } 
		} 
		catch (SocketException ex) 
		{ 
			ex.printStackTrace();
			return null;
		} 
		
		return null;
	}
}
