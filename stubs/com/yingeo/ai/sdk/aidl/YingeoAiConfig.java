// Stand-in for the Yingeo AI SDK's service configuration.
package com.yingeo.ai.sdk.aidl;

public class YingeoAiConfig {
    private boolean multipleTarget, realTimeLearning, faceRecognize;
    private String speedMode;

    public void setEnableMultipleTarget(boolean v) { multipleTarget = v; }
    public void setEnableRealTimeLearning(boolean v) { realTimeLearning = v; }
    public void setEnableFaceRecognize(boolean v) { faceRecognize = v; }
    public void setRecognitionSpeedMode(String mode) { speedMode = mode; }

    @Override
    public String toString() {
        return multipleTarget + " " + realTimeLearning + " " + faceRecognize + " " + speedMode;
    }
}
