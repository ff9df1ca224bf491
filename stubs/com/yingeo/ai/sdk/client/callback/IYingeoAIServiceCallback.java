// Stand-in for the Yingeo AI SDK's service callback.
package com.yingeo.ai.sdk.client.callback;

public interface IYingeoAIServiceCallback {
    void onServiceInit(int code, String message);

    void onRecognitionResult(String result);

    void onFaceResult(String result);

    void onLearnResult(String result);
}
