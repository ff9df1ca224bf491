// Stand-in for the Alipay IoT BPaaS SDK's inited-app info.
package com.alipay.iot.bpaas.api.app;

public class AppInfo {
    public final String appId;

    public AppInfo(String appId) {
        this.appId = appId;
    }
}
