// Stand-in for the Baidu TTS SDK's synthesizer: initTts always refuses the offline licence, as a
// licence server would; plays nothing.
package com.baidu.tts.client;

import android.content.Context;

import java.io.File;

public class SpeechSynthesizer {
    public static final String PARAM_SPEAKER = "spk";
    public static final String PARAM_VOLUME = "vol";
    public static final String PARAM_SPEED = "spd";
    public static final String PARAM_PITCH = "pit";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String MIX_MODE_DEFAULT = "DEFAULT";
    public static final String PARAM_AUTH_SN = "auth_sn";
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";

    private static final SpeechSynthesizer INSTANCE = new SpeechSynthesizer();

    public static SpeechSynthesizer getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
    }

    /**
     * The listener is dropped, so no callback ever fires, unlike the Baidu SDK, which reports
     * synthesis and playback through it.
     */
    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
    }

    public int setAppId(String appId) {
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        return 0;
    }

    public int setParam(String key, String value) {
        if (PARAM_TTS_TEXT_MODEL_FILE.equals(key) || PARAM_TTS_SPEECH_MODEL_FILE.equals(key)) {
            return value != null && new File(value).isFile() ? 0 : -1;
        }
        return 0;
    }

    public int loadModel(String speechModelPath, String textModelPath) {
        return speechModelPath != null && new File(speechModelPath).isFile()
                && textModelPath != null && new File(textModelPath).isFile() ? 0 : -1;
    }

    /** Refuses the offline licence (PARAM_AUTH_SN) whatever the key. */
    public int initTts(TtsMode mode) {
        return -1;
    }

    public int speak(String text) {
        return 0;
    }

    public int stop() {
        return 0;
    }

    public void release() {
    }
}
