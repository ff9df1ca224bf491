package app.ai;

/**
 * Receives the SDK's learn results as YingeoAiService hands them on.
 */
public interface LearnCallback {
    void onLearn(String result);
}
