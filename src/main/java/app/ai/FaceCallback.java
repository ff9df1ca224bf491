package app.ai;

/**
 * Receives the SDK's face results as YingeoAiService hands them on.
 */
public interface FaceCallback {
    void onFace(String result);
}
