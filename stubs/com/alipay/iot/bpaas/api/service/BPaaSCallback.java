// Stand-in for the Alipay IoT BPaaS SDK's service callback.
package com.alipay.iot.bpaas.api.service;

import android.os.Bundle;

public interface BPaaSCallback {
    void onResponse(BPaaSResponse response);

    void onEvent(String event, String param, Bundle extra);
}
