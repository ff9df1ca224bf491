package app.ai;

/**
 * Receives the SDK's recognition results as YingeoAiService hands them on.
 */
public interface RecognitionCallback {
    void onRecognition(String result);
}
