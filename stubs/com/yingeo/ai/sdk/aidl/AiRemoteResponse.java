// Stand-in for the Yingeo AI SDK's remote response.
package com.yingeo.ai.sdk.aidl;

public class AiRemoteResponse {
    private final int code;
    private final String message;

    public AiRemoteResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
