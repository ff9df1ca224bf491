package com.fenvetix.cashier.hardware.channel.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Registers NativeElectronicScaleExecuteApi on a background task queue: binding waits for USB permission
 * and service callbacks that arrive on the main thread.
 */
public class NativeElectronicScaleChannels {
    public static void setUp(@NonNull BinaryMessenger messenger, @Nullable NativeElectronicScaleGenerated.NativeElectronicScaleExecuteApi api) {
        new Pigeon.Host(messenger, "NativeElectronicScaleExecuteApi", NativeElectronicScaleGenerated.CODEC, api, true)
                .on("health", a -> api.health((String) a.get(0)))
                .on("bindNativeDevice", a -> api.bindNativeDevice((NativeElectronicScaleGenerated.ElectronicScaleChannelEntry) a.get(0), (String) a.get(1)))
                .on("unbindNativeDevice", a -> api.unbindNativeDevice((String) a.get(0)))
                .on("scaleZero", a -> api.scaleZero((String) a.get(0)))
                .on("getBuiltinScale", a -> api.getBuiltinScale((String) a.get(0)));
    }
}
