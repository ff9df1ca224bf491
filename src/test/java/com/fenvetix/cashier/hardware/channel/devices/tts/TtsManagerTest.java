/*
 * Checks from the Dart side that the speaker stays disabled both before initialize and after
 * initialize fails, and that releasing a manager that was never initialized completes. The calls
 * in the first test must run in this order, because whether a file sits at the model folder's path
 * decides which failure initialize reports.
 */
package com.fenvetix.cashier.hardware.channel.devices.tts;

import static com.fenvetix.cashier.hardware.channel.HardwareChannel.pigeon;
import static org.junit.Assert.*;

import com.fenvetix.cashier.hardware.channel.HardwareChannel;
import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;

import host.Launcher;

import io.flutter.embedding.engine.FlutterEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** NativeSpeakerApi from the Dart side, on the Baidu TTS stand-in, which refuses the licence. */
@RunWith(RobolectricTestRunner.class)
public class TtsManagerTest {

    @Test
    public void speechStaysOffBeforeAndAfterARefusedInit() throws Exception {
        FlutterEngine engine = HardwareChannel.start("desktop");
        assertEquals(false, pigeon(engine, Launcher.PLAIN, "NativeSpeakerApi.enable"));
        // Before initialize, speak replies with a two-item list of code -1 and a message instead
        // of throwing.
        assertEquals(Arrays.asList(-1L, "语音未初始化"), pigeon(engine, Launcher.PLAIN, "NativeSpeakerApi.speak", "u", "hi", false, 0L));
        // NativeSpeakerSettingsEntry (type 129): audioType, speed, key
        Launcher.Typed settings = new Launcher.Typed(129, Arrays.asList(0L, 5L, "K"));
        // A plain file at the model folder's path makes the copy step fail. Once it is deleted,
        // the copy passes and the second attempt fails later, with a different message.
        File models = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "data/baidu_audio_synthesis");
        models.getParentFile().mkdirs();
        assertTrue(models.createNewFile()); // a file where the model folder belongs: the models cannot be copied
        assertEquals(Arrays.asList(-1L, "模型文件拷贝失败"), pigeon(engine, Launcher.PLAIN, "NativeSpeakerApi.initialize", settings));
        assertTrue(models.delete());
        assertEquals(Arrays.asList(-1L, "初始化tts 失败"), pigeon(engine, Launcher.PLAIN, "NativeSpeakerApi.initialize", settings));
        assertEquals(false, pigeon(engine, Launcher.PLAIN, "NativeSpeakerApi.enable"));
    }

    @Test
    public void releaseWithoutInitializeFreesNothing() {
        HardwareChannel.start("desktop");
        // There is no assertion here, so only an exception from onRelease on an uninitialized
        // manager fails this test.
        HardwareChannelPlugin.getManager(TtsManager.class).onRelease();
    }
}
