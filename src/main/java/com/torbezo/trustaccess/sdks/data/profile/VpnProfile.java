/*
 * Holds the current VPN session's network settings and resource lists in one lazily created shared
 * instance from getVpnProfile. The add methods append entries to the lists, the list getters hand
 * out the live lists themselves, and the getDisplay methods build fresh filtered copies. The merge
 * methods walk the web and group entries and let them add their contents back into this profile.
 * clearData empties most state between sessions. Whether web and webvpn resources are shown
 * depends on the major version held by UserProfile, and the gateway port comes from VSGService
 * rather than from a field here.
 */
package com.torbezo.trustaccess.sdks.data.profile;

import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.tools.LogManager;

import java.util.ArrayList;

public class VpnProfile {

	private static VpnProfile mSignleInstance = null;

	/**
	 * All lists and both config objects are created up front, so the list getters and add methods
	 * never see null.
	 */
	private VpnProfile() {
		mNcTunnelInfos = new ArrayList<NcTunnelInfo>();
		mWebResourceInfos = new ArrayList<WebResourceInfo>();
		mWebvpnResourceInfos = new ArrayList<WebvpnResourceInfo>();
		mTcpResourceInfos = new ArrayList<TcpResourceInfo>();
		mRemoteResourceInfos = new ArrayList<RemoteResourceInfo>();
		mGroupResourceInfos = new ArrayList<GroupResourceInfo>();
		mHostItemInfos = new ArrayList<HostItem>();
		mIntranetInfos = new ArrayList<IntranetInfo>();
		mInternetExceptionInfos = new ArrayList<InternetExceptionInfo>();
		mTerminalRegisterInfo = new ArrayList<TerminalRegisterInfo>();
		
		globalconfig = new Globalconfig();
		portalconfig = new Portalconfig();
	}
	
	/**
	 * Creates the instance on the first call and returns the same one on every later call.
	 */
	public static VpnProfile getVpnProfile() {
		if (mSignleInstance == null) {
			mSignleInstance = new VpnProfile();
		}
		return mSignleInstance;
	}
	
	private final String TAG = "VpnProfile";
	// gateway
	private String mGateway;
	private boolean mGatewayIsDomain = false;
	private String mGatewayDomain;
 	// private IP

	private String mVip = "";
	private String vipV6 = "";

	// dns
	private String mDns;
	private String dnsV6;	
	
	// ike port
	private int mIKEport;
	
	private  String mSessionId;
	
	private int mInternetAccess;
	
	private String mIntergrationXml;
	
	private Globalconfig globalconfig;
	private Portalconfig portalconfig;

	private int mExternalKeyType;
	
	private ArrayList<NcTunnelInfo> mNcTunnelInfos;
	private ArrayList<WebResourceInfo> mWebResourceInfos;
	private ArrayList<WebvpnResourceInfo> mWebvpnResourceInfos;
	private ArrayList<TcpResourceInfo> mTcpResourceInfos;
	private ArrayList<RemoteResourceInfo> mRemoteResourceInfos;
	private ArrayList<GroupResourceInfo> mGroupResourceInfos;
	private ArrayList<HostItem> mHostItemInfos;
	private ArrayList<IntranetInfo> mIntranetInfos;
	private ArrayList<InternetExceptionInfo> mInternetExceptionInfos;
	private ArrayList<TerminalRegisterInfo> mTerminalRegisterInfo;
	
	private int versionMajor;
	private int versionMinor;
	
	public String getGateway() {
		return mGateway;
	}

	public void setGateway(String mGateway) {
		this.mGateway = mGateway;
	}
	public String getVip() {
		return mVip;
	}

	public void setVip(String mVip) {
		this.mVip = mVip;
	}
	public String getVipv6() {
		return vipV6;
	}

	public void setVipv6(String vipV6) {
		this.vipV6 = vipV6;
	}

	public String getDnsV6() {
		return dnsV6;
	}

	public void setDnsV6(String dnsV6) {
		this.dnsV6 = dnsV6;
	}
	
	public String getDns() {
		return mDns;
	}

	public void setDns(String mDns) {
		this.mDns = mDns;
	}

	public int getIkeport() {
		return mIKEport;
	}

	public void setIkeport(int mIKEport) {
		this.mIKEport = mIKEport;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public void setSessionId(String mSessionId) {
		this.mSessionId = mSessionId;
	}
	
	public void setInternetAccess(int internetAccess){
		mInternetAccess = internetAccess;
	}
	
	public int getInternetAccess(){
		return mInternetAccess;
	}
	
	public String getIntergrationXml() {
		return mIntergrationXml;
	}

	public void setIntergrationXml(String mIntergrationXml) {
		this.mIntergrationXml = mIntergrationXml;
	}
	
	public Globalconfig getGlobalconfig() {
		return globalconfig;
	}

	public Portalconfig getPortalConfig()
	{
		return portalconfig;
	}

	public void setExternalKeyType(int externalKeyType)
	{
		mExternalKeyType = externalKeyType;
	}

	public int getExternalKeyType()
	{
		return mExternalKeyType;
	}

	/**
	 * Nulls the IPv4 address, session id and DNS, zeroes the IKE port, and empties every resource
	 * list except the terminal register list, which only clearTerminalRegisterInfo empties. The
	 * gateway, IPv6 address and DNS, internet access value, integration XML, key type, versions
	 * and both config objects keep their values.
	 */
	public void clearData() {
		mVip = null;
		mSessionId = null;
		mDns = null;
		mIKEport = 0;
		
		// NC tunnel, web, TCP and group entries each get their own clearData call before their
		// list is emptied. Webvpn, remote, host, intranet and exception entries are simply dropped
		// from their lists.
		int nctunnelSize = mNcTunnelInfos.size();
		for(int i=0; i<nctunnelSize; i++)
		{
			mNcTunnelInfos.get(i).clearData();
		}
		mNcTunnelInfos.clear();
		
		int webResourceSize = mWebResourceInfos.size();
		for(int i=0; i<webResourceSize; i++)
		{
			mWebResourceInfos.get(i).clearData();
		}
		mWebResourceInfos.clear();
		
		mWebvpnResourceInfos.clear();
		
		int tcpResourceSize = mTcpResourceInfos.size();
		for(int i=0; i<tcpResourceSize; i++)
		{
			mTcpResourceInfos.get(i).clearData();
		}
		mTcpResourceInfos.clear();
		mRemoteResourceInfos.clear();
		
		int groupResourceSize = mGroupResourceInfos.size();
		for(int i=0; i<groupResourceSize; i++)
		{
			mGroupResourceInfos.get(i).clearData();
		}
		mGroupResourceInfos.clear();
		mHostItemInfos.clear();
		mIntranetInfos.clear();
		mInternetExceptionInfos.clear();
	}

	public int getVersionMajor() {
		return versionMajor;
	}

	public void setVersionMajor(int versionMajor) {
		this.versionMajor = versionMajor;
	}

	public int getVersionMinor() {
		return versionMinor;
	}

	public void setVersionMinor(int versionMinor) {
		this.versionMinor = versionMinor;
	}

	/**
	 * The add methods append without checking for duplicates or null, so an entry added twice
	 * appears twice.
	 */
	public void addNcTunnelInfo(NcTunnelInfo ncinfo) {
		mNcTunnelInfos.add(ncinfo);
	}

	public void addWebResourceInfo(WebResourceInfo webinfo) {
		mWebResourceInfos.add(webinfo);
	}
	
	public void addWebvpnResourceInfo(WebvpnResourceInfo webinfo) {
		mWebvpnResourceInfos.add(webinfo);
	}

	public void addTcpResourceInfo(TcpResourceInfo tcpinfo) {
		mTcpResourceInfos.add(tcpinfo);
	}
	
	public void addRemoteResourceInfo(RemoteResourceInfo info){
		mRemoteResourceInfos.add(info);
	}
	
	public void addGroupResourceInfos(GroupResourceInfo info){
		mGroupResourceInfos.add(info);
	}
	
	public void addHostItemInfo(HostItem item){
		mHostItemInfos.add(item);
	}
	
	public void addIntranetInfo(IntranetInfo  info){
		mIntranetInfos.add(info);
	}
	
	public void addInternetExceptionInfo(InternetExceptionInfo  ininfo){
		mInternetExceptionInfos.add(ininfo);
	}
	
	public void addTerminalRegisterInfo(TerminalRegisterInfo  info){
		this.mTerminalRegisterInfo.add(info);
	}
	
	public void clearTerminalRegisterInfo(){
		mTerminalRegisterInfo.clear();
	}

	/**
	 * Returns a new list holding only tunnels that are flagged for display and have status 1.
	 * Removing items from it leaves the stored tunnels untouched.
	 */
	public ArrayList<NcTunnelInfo> getDisplayNcTunnelInfos() {
		ArrayList<NcTunnelInfo> ret = new ArrayList<NcTunnelInfo>();
		for (NcTunnelInfo nctunnel : mNcTunnelInfos) {
			if (nctunnel.isDisplay() && nctunnel.getStatus() == 1) {
				ret.add(nctunnel);
			}
		}
		return ret;
	}

	/**
	 * A UserProfile major version of exactly 0 yields an empty list. Any other value, including
	 * the unset -1, lets every entry whose isWebResourceValid returns true through.
	 */
	public ArrayList<WebResourceInfo> getDisplayWebResourceInfos() {
		ArrayList<WebResourceInfo> ret = new ArrayList<WebResourceInfo>();
		//refer to webvpn version
		if(UserProfile.getUserProfile().getVersionMajor() == 0) {
			return ret;
		}
		for (WebResourceInfo webResourceinfo : mWebResourceInfos) {
			if(webResourceinfo.isWebResourceValid()){
				ret.add(webResourceinfo);
			}
		}
		return ret;
	}
	
	/**
	 * Applies the same version check as getDisplayWebResourceInfos, then keeps the entries whose
	 * webvpnResourceValid returns true.
	 */
	public ArrayList<WebvpnResourceInfo> getDisplayWebvpnResourceInfos() {
		ArrayList<WebvpnResourceInfo> ret = new ArrayList<WebvpnResourceInfo>();
		//refer to webvpn version
		if(UserProfile.getUserProfile().getVersionMajor() == 0) {
			return ret;
		}
		for (WebvpnResourceInfo webvpnResourceInfo : mWebvpnResourceInfos) {
			if(webvpnResourceInfo.webvpnResourceValid()){
				ret.add(webvpnResourceInfo);				
			}
		}
		return ret;
	}
	
	/**
	 * The list getters return the stored lists themselves, so changes made by callers change this
	 * profile.
	 */
	public ArrayList<NcTunnelInfo> getNcTunnelInfos(){
		return mNcTunnelInfos;
	}

	public ArrayList<WebResourceInfo> getWebResourceInfos(){
		return mWebResourceInfos;
	}
	
	public ArrayList<WebvpnResourceInfo> getWebvpnResourceInfos(){
		return mWebvpnResourceInfos;
	}

	public ArrayList<TcpResourceInfo> getTcpResourceInfos(){
		return mTcpResourceInfos;
	}
	
	public ArrayList<TerminalRegisterInfo> getTerminalRegisterInfos(){
		return mTerminalRegisterInfo;
	}
	
	/**
	 * Returns the first tunnel whose name equals the argument. It returns null when nothing
	 * matches, the list is empty or the name is null.
	 */
	public NcTunnelInfo getNcTunnelInfoByName(String name){
		for(int i=0; i< mNcTunnelInfos.size(); i++){
			if(name != null &&name.equals(mNcTunnelInfos.get(i).getName()))
				return mNcTunnelInfos.get(i);
		}
		return null;
	}

	public ArrayList<RemoteResourceInfo> getRemoteResourceInfos(){
		return mRemoteResourceInfos;
	}
	
	public ArrayList<GroupResourceInfo> getGroupResourceInfos(){
		return mGroupResourceInfos;
	}
	
	public ArrayList<HostItem> getHostItemInfos(){
		return mHostItemInfos;
	}
	
	public ArrayList<IntranetInfo> getIntranetInfos(){
		return mIntranetInfos;
	}
	
	public ArrayList<InternetExceptionInfo> getInternetExceptionInfos(){
		return mInternetExceptionInfos;
	}
	
	/**
	 * Logs the session fields first, then each list section by section through
	 * LogManager.writeDebugLog. Each list is copied with toArray before the loop, and every entry
	 * prints its own details.
	 */
	public void printVpnProfile() {
		LogManager.writeDebugLog("--------------VpnProfile-------------------");
		LogManager.writeDebugLog("   Gateway:" + mGateway + "Version Major:"
				+ versionMajor);
		LogManager.writeDebugLog("Private IP:" + mVip + "Private IPv6:" + vipV6
				+ "Session ID:" + mSessionId + "       DNS:" + mDns
				+ "      DNSV6:"+ dnsV6+ "  IKE port:" + mIKEport);
		LogManager.writeDebugLog("InternetAccess:"+mInternetAccess);
		LogManager.writeDebugLog("-------------NCTunnelInfos-------------------");
		Object[] nctunnelinfos = mNcTunnelInfos.toArray();
		for(Object nctunnel : nctunnelinfos){
			((NcTunnelInfo)nctunnel).printNcTunnelInfo();
			LogManager.writeDebugLog("\n");
		}
		
		LogManager.writeDebugLog("-------------GroupResourceInfos-------------------");
		Object[] groupinfos = mGroupResourceInfos.toArray();
		for( Object groupinfo: groupinfos){
		
			((GroupResourceInfo)groupinfo).printGroupResourceInfo();
			LogManager.writeDebugLog("\n");
		}
		LogManager.writeDebugLog("-------------WebResourceInfos-------------------");
		Object[] webinfos = mWebResourceInfos.toArray();
		for(Object webinfo : webinfos){
			((WebResourceInfo)webinfo).printWebResourceInfo();
			LogManager.writeDebugLog("\n");
		}

		LogManager.writeDebugLog("-------------WebvpnResourceInfos-------------------");
		Object[] webvpninfos = mWebvpnResourceInfos.toArray();
		for(Object webvpninfo : webvpninfos){
			((WebvpnResourceInfo)webvpninfo).printWebvpnResourceInfo();
			LogManager.writeDebugLog("\n");
		}		
		LogManager.writeDebugLog("-------------TcpResourceInfos-------------------");
		Object[] tcpinfos = mTcpResourceInfos.toArray();
		for(Object tcpinfo : tcpinfos){
			((TcpResourceInfo)tcpinfo).printResourceInfo();
			LogManager.writeDebugLog("\n");
		}	
		
		LogManager.writeDebugLog("-------------RemoteResourceInfos-------------------");
		Object[] remoteinfos = mRemoteResourceInfos.toArray();
		for(Object remoteinfo : remoteinfos){
			((RemoteResourceInfo)remoteinfo).printResourceInfo();
			LogManager.writeDebugLog("\n");
		}
		LogManager.writeDebugLog("\n");
		
		LogManager.writeDebugLog("-------------HostItemInfos-------------------");
		Object[] hostItemInfos = mHostItemInfos.toArray();
		for(Object hostItemInfo : hostItemInfos){
			((HostItem)hostItemInfo).printHostItem();
		}
		LogManager.writeDebugLog("\n");		
		
		LogManager.writeDebugLog("-------------IntranetInfos-------------------");
		Object[] intranetInfos = mIntranetInfos.toArray();
		for(Object intranetInfo : intranetInfos){
			((IntranetInfo)intranetInfo).printInfos();
		}
		LogManager.writeDebugLog("\n");		
		
		LogManager.writeDebugLog("-------------InternetExceptionInfos-------------------");
		Object[] internetExceptionInfos = mInternetExceptionInfos.toArray();
		for(Object internetExceptionInfo : internetExceptionInfos){
			((InternetExceptionInfo)internetExceptionInfo).printInfos();
		}
		LogManager.writeDebugLog("\n");		
	}
	
	/**
	 * Works in two passes. First, each valid web entry adds its shortcut using its own name and
	 * map id. Then each valid group of web type passes itself to the methods that add its web and
	 * webvpn entries.
	 */
	public void addGroupResourceAndShortCutToWebResource(){
		
		GroupResourceInfo groupResourceInfo;
		WebResourceInfo webResourceInfo;
		// sizes are taken before the loops; entries added while iterating are not visited
		int webResourceSize = mWebResourceInfos.size();
		for(int i=0; i<webResourceSize; i++)
		{
			webResourceInfo = mWebResourceInfos.get(i);
			if(webResourceInfo.isWebResourceValid())
			{
				webResourceInfo.addShortCutInfoToVpnProfileWebResource(webResourceInfo, webResourceInfo.getName(), webResourceInfo.getMapid());
			}
		}

		int groupResourceSize = mGroupResourceInfos.size();
		for(int i=0; i<groupResourceSize; i++)
		{
			groupResourceInfo = mGroupResourceInfos.get(i);
			if(groupResourceInfo.isGroupResourceValid(groupResourceInfo))
			{
				// TCP-type groups are skipped here and handled by
				// addGroupTcpResourceToTcpResource, so a caller wanting both merges has to call
				// both methods.
				if(groupResourceInfo.getWebOrTcp() == GroupResourceInfo.GroupResourceType.TYPE_WEBRESOURCE)
				{
					groupResourceInfo.addWebResourceToVpnProfileWebResource(groupResourceInfo);
					groupResourceInfo.addWebvpnResourceToVpnProfileWebResource(groupResourceInfo);
				}
			}
		}
	}

	/**
	 * Walks the groups once, with the size fixed at the start. Each valid TCP-type group adds its
	 * entries through addTcpResourceToVpnProfileTcpResource.
	 */
	public void addGroupTcpResourceToTcpResource(){
		GroupResourceInfo groupResourceInfo;
		int groupResourceSize = mGroupResourceInfos.size();
		for(int i=0; i<groupResourceSize; i++)
		{
			groupResourceInfo = mGroupResourceInfos.get(i);
			if(groupResourceInfo.isGroupResourceValid(groupResourceInfo))
			{
				if(groupResourceInfo.getWebOrTcp() == GroupResourceInfo.GroupResourceType.TYPE_TCPRESOURCE)
				{
					groupResourceInfo.addTcpResourceToVpnProfileTcpResource(groupResourceInfo);
				}
			}
		}	
	}
	
	public ArrayList<String> test(){
		return null;
	}

	/**
	 * Sets the SSO name and password on the first web entry whose map id equals mapid, then
	 * returns. Webvpn entries are searched only when no web entry matches, and nothing changes
	 * when neither list has a match. A null mapid never matches, but every stored entry checked
	 * must have a non-null map id or equals throws NullPointerException.
	 */
	public void modifySSO(String mapid, String name, String pwd) {		
		//modify web resource
		for (int i=0; i < mWebResourceInfos.size(); i++) {
			WebResourceInfo webResourceinfo = mWebResourceInfos.get(i);
			if (webResourceinfo.getMapid().equals(mapid)) {
				//modify ssoname and ssopwd for webResourceinfo
				webResourceinfo.setSsoName(name);
				webResourceinfo.setSsoPwd(pwd);
				return;
			}
		}
		//modify webvpn resource
		for (int j=0; j < mWebvpnResourceInfos.size(); j++) {
			WebvpnResourceInfo webvpnResourceinfo = mWebvpnResourceInfos.get(j);
			if (webvpnResourceinfo.getMapid().equals(mapid)) {
				//modify ssoname and ssopwd for webvpnResourceinfo
				webvpnResourceinfo.setSsoName(name);
				webvpnResourceinfo.setSsoPwd(pwd);
				return;
			}
		}
	}

	/**
	 * Returns true as soon as any tunnel reports SM1 use; an empty tunnel list gives false.
	 */
	public boolean isNcTunnelInfoUseSm1(){
		int size = mNcTunnelInfos.size();
		for(int i=0; i<size; i++)
		{
			if(mNcTunnelInfos.get(i).isNcTunnelInfoUseSm1()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The port is read from the VSGService instance on each call instead of being stored in this
	 * profile.
	 */
	public int getGatewayPort(){
		return VSGService.getInstance().getPort();
	}

}
