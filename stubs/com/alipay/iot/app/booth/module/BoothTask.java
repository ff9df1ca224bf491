// Stand-in for the Alipay IoT booth SDK's booth task base: holds the request, runs as a transaction.
package com.alipay.iot.app.booth.module;

import android.content.Context;

import com.alipay.iot.app.booth.content.BaseTask;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.IBPaaSApi;

import java.util.Map;

public abstract class BoothTask extends BaseTask {

    protected BoothTask(Context context, IBPaaSApi bPaaSApiImpl, String appId, String serviceCode,
                        Map<String, Object> params, BPaaSCallback callback) {
        super(bPaaSApiImpl, appId, serviceCode, params, callback);
    }
}
