package com.torbezo.trustaccess.sdks.data.profile;

import com.torbezo.trustaccess.sdks.tools.LogManager;

/**
 * 主机信息项
 */
public class HostItem {
    /**
     * The host name, IPv4 address and IPv6 address are stored as given. Any of them may be null.
     */
    private String mHost;
    private String mIp;
    private String ipV6;

    /**
     * 构造函数
     * @param host 主机
     * @param ipAddr ip地址
     * @param ipv6Addr ipv6地址
     */
    public HostItem(String host, String ipAddr, String ipv6Addr) {
        this.mHost = host;
        this.mIp = ipAddr;
        this.ipV6 = ipv6Addr;
    }

    /**
     * 获取主机信息
     * @return
     */
    public String getHost() {
        return mHost;
    }

    /**
     * 获取IP地址
     * @return
     */
    public String getIp() {
        return mIp;
    }

    /**
     * 获取IPV6地址
     * @return
     */
    public String getIpV6() {
        return ipV6;
    }

    /**
     * 打印主机项信息
     */
    public void printHostItem(){
        // Null fields appear in the log as "null".
        LogManager.writeDebugLog(new StringBuilder()
                .append("host=").append(mHost).append("  ip=").append(mIp).append(" ipv6=").append(ipV6).toString());
    }

    /**
     * 设置主机
     * @param host
     */
    public void setHost(String host) {
        this.mHost = host;
    }

    /**
     * 设置ip
     * @param ip
     */
    public void setIp(String ip) {
        this.mIp = ip;
    }

    /**
     * 设置IPv6
     * @param ipV6
     */
    public void setIpV6(String ipV6) {
        this.ipV6 = ipV6;
    }
}
