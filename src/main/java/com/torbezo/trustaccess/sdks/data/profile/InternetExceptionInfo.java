package com.torbezo.trustaccess.sdks.data.profile;

import com.torbezo.trustaccess.sdks.tools.LogManager;

/**
 * 外网例外IP信息
 */
public class InternetExceptionInfo {
    /**
     * The IP address and netmask are kept as strings. The netmask is parsed only when it is read.
     */
    private String mIp; // IP地址
    private String mNetmask; //网络掩码

    /**
     * 构造函数
     * @param ip IP地址
     * @param netmask 网络掩码
     */
    public InternetExceptionInfo(String ip, String netmask) {
        mIp = ip;
        mNetmask = netmask;
    }

    /**
     * 获取IP信息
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
        // Parses the stored text on each call. For example, "24" returns 24. A null or non-numeric
        // value throws NumberFormatException.
        return Integer.parseInt(mNetmask);
    }

    /**
     * 打印IP信息
     */
    public void printInfos(){
        LogManager.writeDebugLog(new StringBuilder()
                .append("ip=").append(mIp).append("  netmask=").append(mNetmask).toString());
    }

    /**
     * 设置IP信息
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
