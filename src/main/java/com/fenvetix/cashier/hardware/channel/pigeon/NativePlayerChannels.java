/*
 * Binds the audio player's two host calls to channel handlers that unpack positional Dart
 * arguments and reply with a NativePlayerApiResult.
 */
package com.fenvetix.cashier.hardware.channel.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;

/** Registers NativePlayerApi on the main thread. */
public class NativePlayerChannels {
    public static void setUp(@NonNull BinaryMessenger messenger, @Nullable NativePlayerGenerated.NativePlayerApi api) {
        // Both index and delay pass through Pigeon.toLong, as numbers may arrive as Integer; audio
        // data comes as byte[].
        new Pigeon.Host(messenger, "NativePlayerApi", NativePlayerGenerated.CODEC, api, false)
                .on("initialize", a -> api.initialize(Pigeon.toLong(a.get(0)), (String) a.get(1)))
                .on("audioPlayer", a -> api.audioPlayer((byte[]) a.get(0), Pigeon.toLong(a.get(1)), (Boolean) a.get(2), (String) a.get(3)));
    }
}
