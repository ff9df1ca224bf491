/*
 * Binds the speaker's four host calls to channel handlers that read positional Dart arguments,
 * from none for enable to four for speak.
 */
package com.fenvetix.cashier.hardware.channel.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;

/** Registers NativeSpeakerApi on the main thread. */
public class NativeSpeakerChannelSetup {
    public static void setUp(@NonNull BinaryMessenger messenger, @Nullable NativeSpeakerGenerated.NativeSpeakerApi api) {
        // Uses NativeSpeakerGenerated.CODEC, needed for the settings entry that initialize
        // receives; numeric arguments go through Pigeon.toLong since they may arrive as Integer.
        new Pigeon.Host(messenger, "NativeSpeakerApi", NativeSpeakerGenerated.CODEC, api, false)
                .on("enable", a -> api.enable())
                .on("initialize", a -> api.initialize((NativeSpeakerGenerated.NativeSpeakerSettingsEntry) a.get(0)))
                .on("modify", a -> api.modify(Pigeon.toLong(a.get(0)), Pigeon.toLong(a.get(1))))
                .on("speak", a -> api.speak((String) a.get(0), (String) a.get(1), (Boolean) a.get(2), Pigeon.toLong(a.get(3))));
    }
}
