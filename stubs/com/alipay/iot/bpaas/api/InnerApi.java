// Stand-in for the Alipay IoT BPaaS SDK's InnerApi: IPC listeners go to the BPaaS stand-in.
package com.alipay.iot.bpaas.api;

import com.alipay.iot.bpaas.api.ipc.IpcListener;

public final class InnerApi {
    private InnerApi() {
    }

    public static void addIpcListener(IpcListener listener) {
        BPaaSApi.getInstance().addIpcListener(listener);
    }

    public static void removeIpcListener(IpcListener listener) {
        BPaaSApi.getInstance().removeIpcListener(listener);
    }
}
