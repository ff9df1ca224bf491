// Stand-in for the Alipay IoT BPaaS SDK's IPC channel to the BPaaS service.
package com.alipay.iot.bpaas.api.ipc;

public class IpcChannel {
    public final String name;

    public IpcChannel(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "IpcChannel{" + name + "}";
    }
}
