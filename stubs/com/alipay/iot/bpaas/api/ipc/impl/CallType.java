// Stand-in for the Alipay IoT BPaaS SDK's IPC call type.
package com.alipay.iot.bpaas.api.ipc.impl;

public enum CallType {
    TYPE_UNKNOWN(0), TYPE_REQUEST(1);

    private final int value;

    CallType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
