package com.torbezo.trustaccess.sdks.data.profile;

import com.torbezo.trustaccess.sdks.tools.LogManager;

/**
 * 内网地址信息
 */
public class IntranetInfo {
    /**
     * The IP address and netmask are stored as strings. The netmask is converted to a number only
     * in getNetmask.
     */
    private String mIp; // IP地址
    private String mNetmask; // 网络掩码

    /**
     * 构造函数
     * @param ip IP地址
     * @param netmask 网络掩码
     */
    public IntranetInfo(String ip, String netmask) {
        this.mIp = ip;
        this.mNetmask = netmask;
    }

    /**
     * 获取IP地址信息
     * @return
     */
    public String getIp() {
        return mIp;
    }

    /**
     * 获取网络掩码信息
     * @return
     */
    public int getNetmask() {
        // Parses on each call. For example, "16" returns 16. A null or non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(mNetmask);
    }

    /**
     * 打印内网地址信息
     */
    public void printInfos(){
        LogManager.writeDebugLog(new StringBuilder()
                .append("ip=").append(mIp).append("  netmask=").append(mNetmask).toString());
    }

    /**
     * 设置IP地址信息
     * @param ip
     */
    public void setIp(String ip) {
        this.mIp = ip;
    }

    /**
     * 设置网络掩码信息
     * @param netmask
     */
    public void setNetmask(String netmask) {
        this.mNetmask = netmask;
    }
}
