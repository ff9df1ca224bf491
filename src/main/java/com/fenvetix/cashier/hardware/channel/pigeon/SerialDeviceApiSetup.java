/*
 * Registers both serial-device handlers on the main thread with the serial codec; passing a null
 * api clears them, and the lambdas then never run.
 */
package com.fenvetix.cashier.hardware.channel.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;

/** Registers SerialDeviceApi on the main thread. */
public class SerialDeviceApiSetup {
    public static void setUp(@NonNull BinaryMessenger messenger, @Nullable NativeSerialDeviceGenerated.SerialDeviceApi api) {
        // Each lambda casts argument 0 to String, and Host.on turns any exception into an error
        // reply.
        new Pigeon.Host(messenger, "SerialDeviceApi", NativeSerialDeviceGenerated.CODEC, api, false)
                .on("getAllSerialPathList", a -> api.getAllSerialPathList((String) a.get(0)))
                .on("getAllUsbDeviceList", a -> api.getAllUsbDeviceList((String) a.get(0)));
    }
}
