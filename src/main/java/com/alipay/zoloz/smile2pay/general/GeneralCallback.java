/*
 * Gives callers a base class for receiving intermediate events and the final result of a general
 * flow. response() logs the result, then hands it to the subclass's onResponse() and swallows
 * anything it throws, so the code calling response() is never interrupted by a failing callback.
 */
package com.alipay.zoloz.smile2pay.general;

import android.util.Log;

import java.util.Map;

public abstract class GeneralCallback {

    private static final String TAG = "GeneralCallback";

    /**
     * 通用流程中间事件
     *
     * @param event 事件参数
     */
    public void onEvent(Map event) {
        Log.i(TAG, getClass().getSimpleName() + ".onEvent(): map=" + event);
    }

    /**
     * 通用流程最终结果返回
     *
     * @param response 返回参数
     */
    public abstract void onResponse(GeneralResponse response);

    public final void response(GeneralResponse response) {
        Log.i(TAG, getClass().getSimpleName() + ".onResponse(): response=" + response);

        // 捕获异常
        try {
            // 回调结束
            onResponse(response);
        } catch (Throwable throwable) {
            Log.w(TAG, throwable);
        }
    }
}
