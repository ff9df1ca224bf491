/*
 * Binds the cash box host API to its channels, each handler unpacking the Dart argument list by
 * position into a NativeCashBoxApi call.
 */
package com.fenvetix.cashier.hardware.channel.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

/** Registers NativeCashBoxApi on the main thread. */
public class NativeCashBoxChannels {
    public static void setUp(@NonNull BinaryMessenger messenger, @Nullable NativeCashBoxGenerated.NativeCashBoxApi api) {
        // Both methods are void, so each handler replies null; only strings travel, so the
        // standard codec is enough.
        new Pigeon.Host(messenger, "NativeCashBoxApi", StandardMessageCodec.INSTANCE, api, false)
                .on("open", a -> { api.open((String) a.get(0)); return null; })
                .on("openBySerial", a -> { api.openBySerial((String) a.get(0), (String) a.get(1)); return null; });
    }
}
