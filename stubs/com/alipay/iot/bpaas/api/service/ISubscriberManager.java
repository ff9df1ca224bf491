// Stand-in for the Alipay IoT BPaaS SDK's subscriber manager interface.
package com.alipay.iot.bpaas.api.service;

import android.os.Bundle;

public interface ISubscriberManager {
    void push(String topic, String executor, Bundle data);

    void setBPaaSApi(IBPaaSApi api);

    void subscribe(String appId, String topic, Bundle subInfo, EventCallback callback);

    void unsubscribe(String appId, String topic);
}
