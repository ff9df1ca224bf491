/*
 * Runs one BPaaS service start as a transaction registered with the shared AsyncTaskExecutor.
 * doTransaction registers the task and stores the id. run starts the service with the params
 * converted to a Bundle and mCreateCallBack. On the response, the callback removes the transaction
 * by that id, then forwards the response to the caller's callback while holding the BoothTask
 * class lock.
 */
package com.alipay.iot.app.booth.module;

import android.content.Context;
import android.os.Bundle;

import com.alipay.iot.bpaas.api.asynctask.AsyncTaskExecutor;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.iot.bpaas.api.service.IBPaaSApi;
import com.alipay.iot.bpaas.api.utils.BPaaSUtils;

import java.util.Map;

public class BoothServiceTransactionTask extends BoothTask {

    private String mTransactionId;

    public BoothServiceTransactionTask(Context context,
                                       IBPaaSApi bPaaSApiImpl,
                                       String appId,
                                       String serviceCode,
                                       Map<String, Object> params,
                                       BPaaSCallback callback) {
        super(context, bPaaSApiImpl, appId, serviceCode, params, callback);
    }

    public void doTransaction(){
        // The stored id is the one the response callback later passes to removeTransaction.
        mTransactionId = AsyncTaskExecutor.getInstance()
                .addTransaction(this, getClass().getSimpleName());
        Log.i(TAG, "[doTransaction] mTransactionId=" + mTransactionId);
    }

    /**
     * Public, unlike the private callback of the content task, so other code can read or replace
     * it before run.
     */
    public BPaaSCallback mCreateCallBack = new BPaaSCallback() {

        public void onResponse(BPaaSResponse response) {
            Log.i(TAG, "[response] this.mTransactionId=" + mTransactionId + "，response=" + response + ",bundle=" + bundleToString(response.getResult()));
            // 请求已响应，移除事务
            AsyncTaskExecutor.getInstance().removeTransaction(mTransactionId);

            // The class-wide lock serializes delivery with any other code that synchronizes on
            // BoothTask.class.
            synchronized (BoothTask.class) {
                if (null != callback) {
                    callback.onResponse(response);
                }
            }
        }

        // Intermediate service events are dropped; only onResponse is forwarded.
        public void onEvent(String s, String s1, Bundle bundle) {

        }
    };

    @Override
    public void run() {
        Log.i(TAG, "this.mTransactionId=" + mTransactionId);
        // With a null API instance nothing is started, so mCreateCallBack is never called.
        if (bPaaSApiImpl != null) {
            bPaaSApiImpl.startService(appId, serviceCode, BPaaSUtils.map2Bundle(params), mCreateCallBack);
        }
    }
}
