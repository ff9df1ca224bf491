// Stand-in for the Baidu TTS SDK's synthesizer: records params and spoken texts, plays nothing.
package com.baidu.tts.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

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

    /** What the engine received; a test reads these. */
    public static final Map<String, String> params = new ConcurrentHashMap<>();
    public static final List<String> spoken = new CopyOnWriteArrayList<>();
    public static volatile int stops;
    /** Scripted answers: a non-null value replaces the engine's own return code. */
    public static volatile Integer initTtsCode;
    public static volatile Integer setParamCode;
    /** When set, each speak ends in onError with this error instead of onSpeechFinish. */
    public static volatile SpeechError speakError;

    private SpeechSynthesizerListener listener;

    public static void reset() {
        params.clear();
        spoken.clear();
        stops = 0;
        initTtsCode = null;
        setParamCode = null;
        speakError = null;
        INSTANCE.listener = null;
    }

    public static SpeechSynthesizer getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public int setAppId(String appId) {
        params.put("app_id", String.valueOf(appId));
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        params.put("api_key", String.valueOf(apiKey));
        return 0;
    }

    public int setParam(String key, String value) {
        params.put(key, String.valueOf(value));
        if (setParamCode != null) return setParamCode;
        if (PARAM_TTS_TEXT_MODEL_FILE.equals(key) || PARAM_TTS_SPEECH_MODEL_FILE.equals(key)) {
            return value != null && new File(value).isFile() ? 0 : -1;
        }
        return 0;
    }

    public int loadModel(String speechModelPath, String textModelPath) {
        params.put(PARAM_TTS_SPEECH_MODEL_FILE, String.valueOf(speechModelPath));
        params.put(PARAM_TTS_TEXT_MODEL_FILE, String.valueOf(textModelPath));
        return speechModelPath != null && new File(speechModelPath).isFile()
                && textModelPath != null && new File(textModelPath).isFile() ? 0 : -1;
    }

    public int initTts(TtsMode mode) {
        if (initTtsCode != null) return initTtsCode;
        return params.containsKey(PARAM_TTS_TEXT_MODEL_FILE) ? 0 : -1;
    }

    public int speak(String text) {
        spoken.add(text);
        final String utteranceId = String.valueOf(spoken.size() - 1);
        final SpeechSynthesizerListener l = listener;
        final SpeechError error = speakError;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (error != null) {
                    l.onError(utteranceId, error);
                } else {
                    l.onSpeechStart(utteranceId);
                    l.onSpeechFinish(utteranceId);
                }
            });
        }
        return 0;
    }

    public int stop() {
        stops++;
        return 0;
    }

    public void release() {
    }
}
