// Stand-in for the Alipay IoT booth SDK's booth task base: holds the request, runs as a transaction.
package com.alipay.iot.app.booth.module;

import android.content.Context;
import android.os.Bundle;

import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.IBPaaSApi;

import java.util.Map;

public abstract class BoothTask implements Runnable {
    protected final String TAG = getClass().getSimpleName();
    protected final IBPaaSApi bPaaSApiImpl;
    protected final String appId;
    protected final String serviceCode;
    protected final Map<String, Object> params;
    protected final BPaaSCallback callback;

    protected BoothTask(Context context, IBPaaSApi bPaaSApiImpl, String appId, String serviceCode,
                        Map<String, Object> params, BPaaSCallback callback) {
        this.bPaaSApiImpl = bPaaSApiImpl;
        this.appId = appId;
        this.serviceCode = serviceCode;
        this.params = params;
        this.callback = callback;
    }

    protected static String bundleToString(Bundle bundle) {
        return String.valueOf(bundle);
    }
}
