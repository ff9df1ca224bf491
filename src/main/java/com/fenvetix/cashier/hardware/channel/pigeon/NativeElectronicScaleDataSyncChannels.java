/*
 * Binds the four scale data sync calls to channel handlers; each takes five positional arguments
 * in the same order and returns the API's String or Boolean as the reply.
 */
package com.fenvetix.cashier.hardware.channel.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

/**
 * Registers NativeElectronicScaleDataSyncApi on a background task queue: a sync waits while its timeout
 * is posted to the main thread.
 */
public class NativeElectronicScaleDataSyncChannels {
    public static void setUp(@NonNull BinaryMessenger messenger, @Nullable NativeElectronicScaleDataSyncGenerated.NativeElectronicScaleDataSyncApi api) {
        // The standard codec is enough because all arguments and replies are strings, numbers and
        // booleans; argument 3 goes through Pigeon.toLong since a small integer can arrive as
        // Integer rather than Long.
        new Pigeon.Host(messenger, "NativeElectronicScaleDataSyncApi", StandardMessageCodec.INSTANCE, api, true)
                .on("readScaleData", a -> api.readScaleData((String) a.get(0), (String) a.get(1), (String) a.get(2), Pigeon.toLong(a.get(3)), (String) a.get(4)))
                .on("writeHotKey", a -> api.writeHotKey((String) a.get(0), (String) a.get(1), (String) a.get(2), Pigeon.toLong(a.get(3)), (String) a.get(4)))
                .on("writePLU", a -> api.writePLU((String) a.get(0), (String) a.get(1), (String) a.get(2), Pigeon.toLong(a.get(3)), (String) a.get(4)))
                .on("writeTemplate", a -> api.writeTemplate((String) a.get(0), (String) a.get(1), (String) a.get(2), Pigeon.toLong(a.get(3)), (String) a.get(4)));
    }
}
