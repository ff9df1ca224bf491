// Stand-in for the Alipay IoT BPaaS SDK's IPC connection listener.
package com.alipay.iot.bpaas.api.ipc;

public interface IpcListener {
    void onConnected(IpcChannel channel);

    void onConnectionFailed(IpcChannel channel);

    void onDisconnected(IpcChannel channel);
}
