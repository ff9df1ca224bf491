// Stand-in for the Alipay IoT BPaaS SDK's push event callback.
package com.alipay.iot.bpaas.api.service;

import android.os.Bundle;

public interface EventCallback {
    void onEvent(String topic, String executor, Bundle data);
}
