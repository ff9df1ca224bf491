// Stand-in for the Alipay IoT BPaaS SDK's init callback.
package com.alipay.iot.bpaas.api;

public interface BPaaSInitCallback {
    void onSuccess();

    void onFail(String message);
}
