/*
 * Wraps one BPaaS service start as a transaction that can react to a teardown stage. doTransaction
 * hands the task to the shared AsyncTaskExecutor and keeps the returned id. run reads "stage" from
 * the params and starts the service with a Bundle built from them. The private callback then
 * removes the transaction, removes the "AdContent" component view when the stage is "destory", and
 * forwards the response to the caller's callback.
 */
package com.alipay.iot.app.booth.content;

import android.os.Bundle;
import android.text.TextUtils;

import com.alipay.iot.bpaas.api.asynctask.AsyncTaskExecutor;
import com.alipay.iot.bpaas.api.component.ComponentFactory;
import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.alipay.iot.bpaas.api.service.IBPaaSApi;
import com.alipay.iot.bpaas.api.utils.BPaaSUtils;

import java.util.Map;

public class ContentServiceTransactionTask extends BaseTask {

    private String mTransactionId;
    /**
     * Volatile so that the value written in run is visible to the response callback if that
     * callback runs on another thread.
     */
    private volatile String stage;

    public ContentServiceTransactionTask(IBPaaSApi bPaaSApiImpl,
                                         String appId,
                                         String serviceCode,
                                         Map<String, Object> params,
                                         BPaaSCallback callback) {
        super(bPaaSApiImpl, appId, serviceCode, params, callback);
    }

    public void doTransaction(){
        // The id is kept so the response callback can remove this same transaction from the
        // executor.
        mTransactionId = AsyncTaskExecutor.getInstance().addTransaction(this, getClass().getSimpleName());
        Log.i(TAG, "[doTransaction] mTransactionId=" + mTransactionId);
    }

    private final BPaaSCallback mCreateCallBack = new BPaaSCallback() {

        public void onResponse(BPaaSResponse response) {
            Log.i(TAG, "[response] this.mTransactionId=" + mTransactionId + "，response=" + response + ",bundle=" + bundleToString(response.getResult()));
            AsyncTaskExecutor.getInstance().removeTransaction(mTransactionId);
            Log.i(TAG, "stage: " + stage);
            // isEmpty also returns true for null, so equals is never called on a null stage.
            if (false == TextUtils.isEmpty(stage) && stage.equals("destory")) {
                ComponentFactory.getInstance().removeComponentView("AdContent");
            }

            // Locks the BaseTask class object, so this forward is serialized with any other code
            // that locks on it.
            synchronized (BaseTask.class) {
                if (null != callback) {
                    callback.onResponse(response);
                }
            }
        }

        // Service events are ignored; only the final response reaches the caller.
        public void onEvent(String s, String s1, Bundle bundle) {

        }
    };

    @Override
    public void run() {
        // Without an API instance no service is started and neither callback is invoked.
        if (bPaaSApiImpl != null) {
            // Null when the key is absent; a non-String value throws ClassCastException here.
            stage = (String) params.get("stage");
            Log.i(TAG, "this.mTransactionId=" + mTransactionId + " stage: " + stage);
            bPaaSApiImpl.startService(appId, serviceCode, BPaaSUtils.map2Bundle(params), mCreateCallBack);
        }
    }
}
