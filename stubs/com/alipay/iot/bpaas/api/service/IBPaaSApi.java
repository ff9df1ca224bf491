// Stand-in for the Alipay IoT BPaaS SDK's API interface (members its booth and subscriber parts call).
package com.alipay.iot.bpaas.api.service;

import android.os.Bundle;

import com.alipay.iot.bpaas.api.app.AppInfo;
import com.alipay.iot.bpaas.api.ipc.IpcListener;
import com.alipay.iot.bpaas.api.ipc.impl.IpcCaller;

public interface IBPaaSApi {
    boolean isConnected();

    String getInitedAppId();

    void call(String appId, IpcCaller caller, Bundle bundle, BPaaSCallback callback);

    void addIpcListener(IpcListener listener);

    void removeIpcListener(IpcListener listener);

    void addAppInitedListener(AppInitListener listener);

    void removeAppInitedListener(AppInitListener listener);

    void startService(String appId, String serviceCode, Bundle params, BPaaSCallback callback);

    interface AppInitListener {
        void onInited(AppInfo appInfo);
    }
}
