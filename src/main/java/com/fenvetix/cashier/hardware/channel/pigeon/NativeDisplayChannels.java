/*
 * Binds each NativeDisplayApi method to a channel handler that reads the Dart arguments by
 * position and returns the method's NativeDisplayApiResult as the reply.
 */
package com.fenvetix.cashier.hardware.channel.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;

/** Registers NativeDisplayApi on the main thread. */
public class NativeDisplayChannels {
    public static void setUp(@NonNull BinaryMessenger messenger, @Nullable NativeDisplayGenerated.NativeDisplayApi api) {
        // Uses NativeDisplayGenerated.CODEC rather than the standard one, since every reply is a
        // NativeDisplayApiResult; sendRaw's second argument arrives as byte[].
        new Pigeon.Host(messenger, "NativeDisplayApi", NativeDisplayGenerated.CODEC, api, false)
                .on("close", a -> api.close((String) a.get(0)))
                .on("lightOff", a -> api.lightOff((String) a.get(0)))
                .on("open", a -> api.open((String) a.get(0), (String) a.get(1), (String) a.get(2)))
                .on("send", a -> api.send((String) a.get(0), (String) a.get(1)))
                .on("sendRaw", a -> api.sendRaw((String) a.get(0), (byte[]) a.get(1)))
                .on("sendWithLabel", a -> api.sendWithLabel((String) a.get(0), (String) a.get(1), (String) a.get(2)));
    }
}
