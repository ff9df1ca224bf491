// Stand-in for the Alipay IoT booth SDK's booth view listener.
package com.alipay.iot.app.booth.module;

public interface BpaasBoothViewListener {
    void onDisconnected();
}
