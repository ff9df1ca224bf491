/*
 * Lists the plugin's own result codes, success as 0 and failures as 1025 to 1028, each paired with
 * a fixed English message. toChannelResult turns a constant into the ResultWrapper that channel
 * calls return.
 */
package com.lkl.ai.yingeo.ai_sdk_yingeo.util;

import com.lkl.ai.yingeo.ai_sdk_yingeo.pigeon.FlutterMessageChannel;

/**
 * The service's own result codes.
 */
public enum ResultType {
    success(0, "success"),
    /**
     * YingeoAiServiceTest expects this code from every gated call made before the service is
     * initialized.
     */
    serviceInitFail(1025, "service init fail"),
    /**
     * YingeoAiServiceTest expects this code when every code passed to deleteGoods is refused.
     */
    deleteLearnDataFail(1026, "delete learn data fail"),
    deleteLearnDataPartFail(1027, "delete learn data part fail"),
    goodsLearnFail(1028, "goods learn fail");

    private final long code;
    private final String message;

    ResultType(long code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Builds a new wrapper on each call from the constant's code and message.
     */
    public FlutterMessageChannel.ResultWrapper toChannelResult() {
        return new FlutterMessageChannel.ResultWrapper.Builder().setCode(code).setMessage(message).build();
    }
}
