/*
 * Adapts Yingeo SDK types for the channel. convert widens an AiRemoteResponse's int code to long
 * and copies its message into a ResultWrapper, and createCropSize builds a CropSize from a width
 * and height.
 */
package com.lkl.ai.yingeo.ai_sdk_yingeo.util;

import com.lkl.ai.yingeo.ai_sdk_yingeo.pigeon.FlutterMessageChannel;
import com.yingeo.ai.sdk.aidl.AiRemoteResponse;
import com.yingeo.ai.sdk.client.model.CropSize;

/**
 * Turns SDK responses into channel results.
 */
public abstract class ResultConverter {
    public static FlutterMessageChannel.ResultWrapper convert(AiRemoteResponse response) {
        // The int code becomes a long, for example 1 becomes 1L, and the message is passed through
        // unchanged.
        return new FlutterMessageChannel.ResultWrapper.Builder()
                .setCode((long) response.getCode()).setMessage(response.getMessage()).build();
    }

    /** The whole frame. */
    public static CropSize createCropSize(int width, int height) {
        return new CropSize(0, 0, width, height);
    }
}
