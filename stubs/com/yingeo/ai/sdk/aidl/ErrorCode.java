// Stand-in for the Yingeo AI SDK's error codes.
package com.yingeo.ai.sdk.aidl;

public enum ErrorCode {
    SUCCESS(0);

    public final int code;

    ErrorCode(int code) {
        this.code = code;
    }
}
