/*
 * Holds one gateway address and port, both as strings, filled through the setters and written to
 * the debug log by printResourceInfo. No parsing or validation happens here, so the port stays
 * text.
 */
package com.torbezo.trustaccess.sdks.data.profile;

import com.torbezo.trustaccess.sdks.tools.LogManager;

/**
 * 网关信息
 */
public class CsAddrInfo {
    private String addr; // 地址
    private String port; // 端口

    /**
     * 获取地址
     * @return
     */
    public String getAddr() {
        return addr;
    }

    /**
     * 获取端口
     * @return
     */
    public String getPort() {
        return port;
    }

    /**
     * 打印网关信息
     */
    public void printResourceInfo(){
        LogManager.writeDebugLog("--------->  addr:"+addr+"--------->  port:"+port);
    }

    /**
     * 设置地址信息
     * @param addr
     */
    public void setAddr(String addr) {
        this.addr = addr;
    }

    /**
     * 设置端口信息
     * @param port
     */
    public void setPort(String port) {
        this.port = port;
    }


}
