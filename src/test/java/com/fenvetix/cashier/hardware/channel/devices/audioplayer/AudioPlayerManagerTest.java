/*
 * Starts the app as desktop, initializes the player and plays 32000 zero bytes as PCM. It then
 * counts the bytes that the Robolectric AudioTrack shadow reports written.
 */
package com.fenvetix.cashier.hardware.channel.devices.audioplayer;

import static com.fenvetix.cashier.hardware.channel.HardwareChannel.pigeon;
import static org.junit.Assert.*;

import com.fenvetix.cashier.hardware.channel.HardwareChannel;

import host.Launcher;

import io.flutter.embedding.engine.FlutterEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** NativePlayerApi from the Dart side: the PCM bytes reach the AudioTrack. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerManagerTest {

    @Test
    public void pcmBytesReachTheAudioTrack() throws Exception {
        FlutterEngine engine = HardwareChannel.start("desktop");
        AtomicInteger written = new AtomicInteger();
        // The listener adds up every write, because playback may hand the buffer to the track in
        // several chunks.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            assertEquals(Arrays.asList(0L, "成功"), pigeon(engine, Launcher.PLAIN, "NativePlayerApi.initialize", 0L, "zh"));
            assertEquals(Arrays.asList(0L, "成功"), pigeon(engine, Launcher.PLAIN, "NativePlayerApi.audioPlayer",
                    new byte[32000], 0L, false, "pcm"));
            // Playback runs asynchronously, so this polls up to 200 times at 10 ms, about 2 s,
            // until all 32000 bytes have arrived.
            for (int i = 0; i < 200 && written.get() < 32000; i++) Thread.sleep(10);
            assertEquals(32000, written.get());
        } finally {
            // The listener registry is static, so removing the listener keeps it from counting
            // writes in later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
}
