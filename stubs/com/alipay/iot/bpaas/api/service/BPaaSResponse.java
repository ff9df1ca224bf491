// Stand-in for the Alipay IoT BPaaS SDK's service response: outer code, result bundle, subMsg.
package com.alipay.iot.bpaas.api.service;

import android.os.Bundle;

public class BPaaSResponse {
    private final int code;
    private final Bundle result;
    private final String subMsg;

    public BPaaSResponse(int code, Bundle result, String subMsg) {
        this.code = code;
        this.result = result == null ? new Bundle() : result;
        this.subMsg = subMsg;
    }

    public int getCode() {
        return code;
    }

    public Bundle getResult() {
        return result;
    }

    public String getSubMsg() {
        return subMsg;
    }

    @Override
    public String toString() {
        return "BPaaSResponse{code=" + code + ", subMsg=" + subMsg + ", result=" + result + "}";
    }
}
