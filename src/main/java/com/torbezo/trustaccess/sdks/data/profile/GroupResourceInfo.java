/*
 * Describes one group resource, with its name, mapid, authority, status and type, together with
 * the web, webvpn and TCP entries that belong to it. Callers fill it through the setters and add
 * methods. The three addXxxToVpnProfile methods then copy the first entry of the matching kind, if
 * it is valid, into the lists of the shared VpnProfile instance, stamping the copy with the
 * group's name and mapid. The group's type decides which copy method does any work, and clearData
 * empties all three lists.
 */
package com.torbezo.trustaccess.sdks.data.profile;

import com.torbezo.trustaccess.sdks.tools.LogManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * GroupResource资源信息
 */
public class GroupResourceInfo {
    /**
     * Selects which of the three entry lists a group uses. Each copy method returns at once unless
     * the group's type matches its own kind.
     */
    public static enum GroupResourceType {
        TYPE_WEBRESOURCE,
        TYPE_WEBVPNRESOURCE,
        TYPE_TCPRESOURCE,
    }

    private String mName;//group资源名称
    private String mMapid;//group资源mapid
    /**
     * This field must equal 1, together with mStatus, for isGroupResourceValid to report true.
     */
    private int mAuthofity;//group资源权限
    private int mStatus;//group资源状态
    /**
     * Null until setWebOrTcp is called, and while it is null every copy method returns without
     * copying.
     */
    private GroupResourceType mIsWebOrTcp;//group 资源的类型

    /**
     * The three lists are created with the object and returned directly by their getters, so a
     * caller that adds to a returned list changes this group's contents.
     */
    private ArrayList<WebResourceInfo> mWebResourceInfos = new ArrayList<WebResourceInfo>();
    private ArrayList<WebvpnResourceInfo> mWebvpnResourceInfos = new ArrayList<WebvpnResourceInfo>();
    private ArrayList<TcpResourceInfo> mTcpResourceInfos = new ArrayList<TcpResourceInfo>();

    /**
     * 添加TCP资源信息
     * @param tcpResourceInfo
     */
    public void addTcpResourceInfo(TcpResourceInfo tcpResourceInfo) {
        mTcpResourceInfos.add(tcpResourceInfo);
    }

    /**
     * 将当前GroupResource中的tcp资源添加到Vpnprofile中的resource资源中
     * @param groupResourceInfo
     */
    public void addTcpResourceToVpnProfileTcpResource(GroupResourceInfo groupResourceInfo) {
        // The copy methods read the argument's fields, not this object's, so the group passed in
        // may be a different instance from the receiver.
        if(groupResourceInfo.mIsWebOrTcp != GroupResourceType.TYPE_TCPRESOURCE) {
            return;
        }

        ArrayList<TcpResourceInfo> tcpResourceInfos = groupResourceInfo.getTcpResourceInfos();
        // The loop runs once, so only the first TCP entry is looked at; with an empty list, get(0)
        // throws IndexOutOfBoundsException.
        int len = 1;
        for(int i = 0; i < len; i++) {
            // Invalid entries are skipped, and nothing is added to the profile for them.
            if(tcpResourceInfos.get(i).isTcpResourceValid() == true) {
                TcpResourceInfo tcpResourceInfo = new TcpResourceInfo();
                // The copy takes its mapid and name from the group, while authority, status,
                // display and port come from the entry. It is marked as a TCP group resource.
                tcpResourceInfo.setMapid(groupResourceInfo.getMapid());
                tcpResourceInfo.setName(groupResourceInfo.getName());
                tcpResourceInfo.setAuthofity(tcpResourceInfos.get(i).getAuthofity());
                tcpResourceInfo.setStatus(tcpResourceInfos.get(i).getStatus());
                tcpResourceInfo.setDisplay(tcpResourceInfos.get(i).isDisplay());
                tcpResourceInfo.setIsTcp(true);
                tcpResourceInfo.setIsGroupResource(true);
                tcpResourceInfo.setPort(tcpResourceInfos.get(i).getPort());

                List<TcpUdpAddrInfo> addrInfos = tcpResourceInfos.get(i).getTcpUdpAddrInfo();
                Iterator<TcpUdpAddrInfo> ipit = addrInfos.iterator();
                // Every address and then every domain of the entry is passed to the copy in list
                // order.
                while (ipit.hasNext()) {
                    tcpResourceInfo.addTcpUdpAddrInfo(ipit.next());
                }
                List<String> domainInfos = tcpResourceInfos.get(i).getTcpUdpDomainInfos();

                Iterator<String> domainit = domainInfos.iterator();
                while(domainit.hasNext()) {
                    tcpResourceInfo.addTcpUdpDomainInfos(domainit.next());
                }

                // No duplicate check is made here before the copy is added to the shared
                // VpnProfile list.
                VpnProfile.getVpnProfile().getTcpResourceInfos().add(tcpResourceInfo);
            }
        }
    }

    /**
     * 添加WEB资源信息
     * @param webResourceInfo
     */
    public void addWebResourceInfo(WebResourceInfo webResourceInfo){
        mWebResourceInfos.add(webResourceInfo);
    }

    /**
     * 将当前GroupResource中的web资源添加的Vpnprofile中的websresource资源
     * @param groupResourceInfo
     */
    public void addWebResourceToVpnProfileWebResource(GroupResourceInfo groupResourceInfo){
        // Only a group typed as TYPE_WEBRESOURCE gets past this check; any other type leaves the
        // profile unchanged.
        if(groupResourceInfo.mIsWebOrTcp != GroupResourceType.TYPE_WEBRESOURCE) {
            return;
        }

        ArrayList<WebResourceInfo> webResourceInfos = groupResourceInfo.getWebResourceInfos();
        // As in the TCP copy, only index 0 is read, and an empty list throws
        // IndexOutOfBoundsException.
        int len = 1;
        for (int i = 0; i < len; i++){
            if(webResourceInfos.get(i).isWebResourceValid() == true) {
                WebResourceInfo webResourceInfo = new WebResourceInfo();
                webResourceInfo.setUri(webResourceInfos.get(i).getUri());
                webResourceInfo.setMapid(groupResourceInfo.getMapid());
                webResourceInfo.setName(groupResourceInfo.getName());
                webResourceInfo.setAuthority(webResourceInfos.get(i).getAuthority());
                webResourceInfo.setStatus(webResourceInfos.get(i).getStatus());
                webResourceInfo.setDisplay(webResourceInfos.get(i).getDisplay());
                // Marks the copy as a group shortcut resource; the webvpn copy sets no such flag.
                webResourceInfo.setIsGroupShortCutResource(true);
                // The copy is added to the profile before addShortCutInfoToVpnProfileWebResource
                // is called on it with the source entry, group name and mapid.
                VpnProfile.getVpnProfile().getWebResourceInfos().add(webResourceInfo);
                webResourceInfo.addShortCutInfoToVpnProfileWebResource(webResourceInfos.get(i), groupResourceInfo.getName(), groupResourceInfo.getMapid());
            }
        }
    }

    /**
     * 添加WEBVPN资源信息
     * @param webvpnResourceInfo
     */
    public void addWebvpnResourceInfo(WebvpnResourceInfo webvpnResourceInfo){
        mWebvpnResourceInfos.add(webvpnResourceInfo);
    }

    /**
     * 将当前GroupResource中的webvpn资源添加到Vpnprofile 中的webvpn资源
     * @param groupResourceInfo
     */
    public void addWebvpnResourceToVpnProfileWebResource(GroupResourceInfo groupResourceInfo){
        if(groupResourceInfo.mIsWebOrTcp != GroupResourceType.TYPE_WEBVPNRESOURCE) {
            return;
        }

        ArrayList<WebvpnResourceInfo> webvpnResourceInfos = groupResourceInfo.getWebvpnResourceInfos();
        int len = 1;
        for (int i = 0; i < len; i++){
            // Validity is tested with webvpnResourceValid, and entries that fail it add nothing.
            if(webvpnResourceInfos.get(i).webvpnResourceValid() == true) {
                WebvpnResourceInfo webvpnResourceInfo = new WebvpnResourceInfo();
                webvpnResourceInfo.setUri(webvpnResourceInfos.get(i).getUri());
                webvpnResourceInfo.setMapid(groupResourceInfo.getMapid());
                webvpnResourceInfo.setName(groupResourceInfo.getName());
                webvpnResourceInfo.setAuthority(webvpnResourceInfos.get(i).getAuthority());
                webvpnResourceInfo.setStatus(webvpnResourceInfos.get(i).getStatus());
                webvpnResourceInfo.setDisplay(webvpnResourceInfos.get(i).getDisplay());
                // The webvpn copy keeps the entry's uri, authority, status and display but takes
                // the group's name and mapid.
                VpnProfile.getVpnProfile().getWebvpnResourceInfos().add(webvpnResourceInfo);
            }
        }
    }

    /**
     * 清除数据
     */
    public void clearData(){
        // Each web entry is cleared before its list is emptied; webvpn and TCP entries are dropped
        // from their lists without clearing.
        int len = mWebResourceInfos.size();
        for(int i = 0; i < len; i++){
            mWebResourceInfos.get(i).clearData();
        }
        mWebResourceInfos.clear();
        mWebvpnResourceInfos.clear();
        mTcpResourceInfos.clear();
    }

    /**
     * 获取权限
     * @return
     */
    public int getAuthofity() {
        return mAuthofity;
    }

    /**
     * 获取MapId
     * @return
     */
    public String getMapid() {
        return mMapid;
    }

    /**
     * 获取名称
     * @return
     */
    public String getName() {
        return mName;
    }

    /**
     * 获取状态
     * @return
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * 获取TCP资源信息
     * @return
     */
    public ArrayList<TcpResourceInfo> getTcpResourceInfos() {
        return mTcpResourceInfos;
    }

    /**
     * 获取group资源的类型
     * @return
     */
    public GroupResourceType getWebOrTcp() {
        return mIsWebOrTcp;
    }

    /**
     * 获得WEB资源信息
     * @return
     */
    public ArrayList<WebResourceInfo> getWebResourceInfos() {
        return mWebResourceInfos;
    }

    /**
     * 获取WEBVPN资源信息
     * @return
     */
    public ArrayList<WebvpnResourceInfo> getWebvpnResourceInfos() {
        return mWebvpnResourceInfos;
    }

    /**
     * 判断group资源是否可用
     * @param groupResourceInfo
     * @return
     */
    public boolean isGroupResourceValid(GroupResourceInfo groupResourceInfo){
        // Authority and status must both be exactly 1, so authority 1 with status 0 returns false.
        // The check reads the argument, not this object.
        if(groupResourceInfo.getAuthofity()!= 1){
            return false;
        }

        if(groupResourceInfo.getStatus()!= 1){
            return false;
        }
        return true;
    }

    /**
     * 打印Group资源信息
     */
    public void printGroupResourceInfo(){
        // Logs the group fields, then each web, webvpn and TCP entry in that order, with a newline
        // line written after each entry.
        LogManager.writeDebugLog("--------->  name:"+mName + "--------->  mapid:"+mMapid + "--------->  status:"+mStatus);
        LogManager.writeDebugLog("--------->  authority:"+mAuthofity);

        for(int i = 0, len = mWebResourceInfos.size(); i < len; i++){
            mWebResourceInfos.get(i).printWebResourceInfo();
            LogManager.writeDebugLog("\n");

        }

        for(int i = 0, len = mWebvpnResourceInfos.size(); i < len; i++){
            mWebvpnResourceInfos.get(i).printWebvpnResourceInfo();
            LogManager.writeDebugLog("\n");

        }

        for(int i = 0, len = mTcpResourceInfos.size(); i < len; i++){
            mTcpResourceInfos.get(i).printResourceInfo();
            LogManager.writeDebugLog("\n");

        }
    }

    /**
     * 设置权限
     * @param authority
     */
    public void setAuthofity(int authority) {
        this.mAuthofity = authority;
    }

    /**
     * 设置MapId
     * @param mapid
     */
    public void setMapid(String mapid) {
        this.mMapid = mapid;
    }

    /**
     * 设置名称
     * @param name
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * 设置状态
     * @param status
     */
    public void setStatus(int status) {
        this.mStatus = status;
    }

    /**
     * 设置Group资源类型
     * @param webOrTcp
     */
    public void setWebOrTcp(GroupResourceType webOrTcp) {
        // Sets the type that decides which of the three copy methods does any work.
        this.mIsWebOrTcp = webOrTcp;
    }

}
