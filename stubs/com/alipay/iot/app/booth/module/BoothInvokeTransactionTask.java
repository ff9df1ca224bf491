// Stand-in for the Alipay IoT booth SDK's invoke task: starts the booth service as one transaction.
package com.alipay.iot.app.booth.module;

import android.content.Context;
import android.os.Bundle;

import com.alipay.iot.bpaas.api.asynctask.AsyncTaskExecutor;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.iot.bpaas.api.service.IBPaaSApi;
import com.alipay.iot.bpaas.api.utils.BPaaSUtils;

import java.util.Map;

public class BoothInvokeTransactionTask extends BoothTask {
    private volatile String mTransactionId;

    public BoothInvokeTransactionTask(Context context, IBPaaSApi bPaaSApiImpl, String appId, String serviceCode,
                                      Map<String, Object> params, BPaaSCallback callback) {
        super(context, bPaaSApiImpl, appId, serviceCode, params, callback);
    }

    public void doTransaction() {
        mTransactionId = AsyncTaskExecutor.getInstance().addTransaction(this, getClass().getSimpleName());
    }

    @Override
    public void run() {
        if (bPaaSApiImpl == null) return;
        bPaaSApiImpl.startService(appId, serviceCode, BPaaSUtils.map2Bundle(params), new BPaaSCallback() {
            public void onResponse(BPaaSResponse response) {
                AsyncTaskExecutor.getInstance().removeTransaction(mTransactionId);
                if (callback != null) callback.onResponse(response);
            }

            public void onEvent(String s, String s1, Bundle bundle) {
            }
        });
    }
}
