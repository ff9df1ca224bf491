package com.fenvetix.cashier.hardware.channel.devices.tts;

import static com.fenvetix.cashier.hardware.channel.HardwareChannel.pigeon;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.tts.client.SpeechSynthesizer;
import com.fenvetix.cashier.hardware.channel.HardwareChannel;
import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeSpeakerGenerated;

import host.Launcher;

import io.flutter.embedding.engine.FlutterEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** NativeSpeakerApi from the Dart side, on the Baidu TTS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TtsManagerTest {

    private static List<Object> initialize(FlutterEngine engine) {
        NativeSpeakerGenerated.NativeSpeakerApiResult r = (NativeSpeakerGenerated.NativeSpeakerApiResult) pigeon(engine,
                NativeSpeakerGenerated.NativeSpeakerApi.getCodec(), "NativeSpeakerApi.initialize",
                new NativeSpeakerGenerated.NativeSpeakerSettingsEntry.Builder().setAudioType(0L).setSpeed(5L).setKey("K").build());
        return Arrays.asList(r.getCode(), r.getMessage());
    }

    @Test
    public void initializeThenSpeak() {
        FlutterEngine engine = HardwareChannel.start("desktop");
        assertEquals(false, pigeon(engine, Launcher.PLAIN, "NativeSpeakerApi.enable"));
        assertEquals(Arrays.asList(-1L, "语音未初始化"), pigeon(engine, Launcher.PLAIN, "NativeSpeakerApi.speak", "u", "hi", false, 0L));
        assertEquals(Arrays.asList(0L, "初始化tts成功"), initialize(engine));
        assertEquals(true, pigeon(engine, Launcher.PLAIN, "NativeSpeakerApi.enable"));
        assertEquals(Arrays.asList("15", "7", "5", "K", "0"), Arrays.asList(SpeechSynthesizer.params.get(SpeechSynthesizer.PARAM_VOLUME),
                SpeechSynthesizer.params.get(SpeechSynthesizer.PARAM_PITCH), SpeechSynthesizer.params.get(SpeechSynthesizer.PARAM_SPEED),
                SpeechSynthesizer.params.get(SpeechSynthesizer.PARAM_AUTH_SN), SpeechSynthesizer.params.get(SpeechSynthesizer.PARAM_SPEAKER)));
        assertTrue(new File(SpeechSynthesizer.params.get(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE)).isFile());
        assertEquals(Arrays.asList(0L, "成功"), pigeon(engine, Launcher.PLAIN, "NativeSpeakerApi.speak", "u", "hi", false, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("hi"), SpeechSynthesizer.spoken);
        pigeon(engine, Launcher.PLAIN, "NativeSpeakerApi.speak", "u", "stop", true, 0L);
        assertEquals(1, SpeechSynthesizer.stops);
    }

    @Test
    public void initializeFailsWithoutModelsOrEngine() throws Exception {
        FlutterEngine engine = HardwareChannel.start("desktop");
        File models = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "data/baidu_audio_synthesis");
        models.getParentFile().mkdirs();
        assertTrue(models.createNewFile()); // a file where the model folder belongs: the models cannot be copied
        assertEquals(Arrays.asList(-1L, "模型文件拷贝失败"), initialize(engine));
        assertTrue(models.delete());
        SpeechSynthesizer.initTtsCode = 5;
        assertEquals(Arrays.asList(-1L, "初始化tts 失败"), initialize(engine));
        assertEquals(false, pigeon(engine, Launcher.PLAIN, "NativeSpeakerApi.enable"));
    }

    @Test
    public void modifyTakesSpeed0To15AndSpeaker0Or1() {
        FlutterEngine engine = HardwareChannel.start("desktop");
        initialize(engine);
        assertEquals(Arrays.asList(0L, "设置成功"), pigeon(engine, Launcher.PLAIN, "NativeSpeakerApi.modify", 15L, 1L));
        assertEquals(Arrays.asList("15", "1"), Arrays.asList(SpeechSynthesizer.params.get(SpeechSynthesizer.PARAM_SPEED),
                SpeechSynthesizer.params.get(SpeechSynthesizer.PARAM_SPEAKER)));
        assertEquals(Arrays.asList(-1L, "设置失败"), pigeon(engine, Launcher.PLAIN, "NativeSpeakerApi.modify", 16L, 0L));
        assertEquals("0", SpeechSynthesizer.params.get(SpeechSynthesizer.PARAM_SPEAKER));
        assertEquals(Arrays.asList(-1L, "设置失败"), pigeon(engine, Launcher.PLAIN, "NativeSpeakerApi.modify", 0L, 2L));
        assertEquals("0", SpeechSynthesizer.params.get(SpeechSynthesizer.PARAM_SPEED));
        SpeechSynthesizer.setParamCode = 3;
        assertEquals(Arrays.asList(-1L, "设置失败"), pigeon(engine, Launcher.PLAIN, "NativeSpeakerApi.modify", 5L, 0L));
    }

    @Test
    public void queuedSentencesAreSpokenOneAtATimeAfterTheirPause() {
        HardwareChannel.start("desktop");
        TtsManager tts = HardwareChannelPlugin.getManager(TtsManager.class);
        tts.initialize(new NativeSpeakerGenerated.NativeSpeakerSettingsEntry.Builder().setAudioType(1L).setSpeed(5L).build());
        tts.speak("1", "a", false, 0L);
        tts.speak("2", "b", false, 300L);
        tts.speak("3", "c", false, 0L);
        shadowOf(Looper.getMainLooper()).idle();
        // a plays at once; then the newest queued one (c) with its pause, then b after its 300 ms
        assertEquals(Arrays.asList("a", "c"), SpeechSynthesizer.spoken);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertEquals(Arrays.asList("a", "c"), SpeechSynthesizer.spoken);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("a", "c", "b"), SpeechSynthesizer.spoken);
        // an engine error moves on to the next sentence as well
        SpeechSynthesizer.speakError = new com.baidu.tts.client.SpeechError(1, "e");
        tts.speak("4", "d", false, 0L);
        tts.speak("5", "e", false, 0L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("a", "c", "b", "d", "e"), SpeechSynthesizer.spoken);
    }
}
