/*
 * Binds the four printer execute calls to channel handlers registered with the background flag
 * set, each casting positional Dart arguments to printer entries, row lists, byte arrays or trace
 * strings.
 */
package com.fenvetix.cashier.hardware.channel.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.List;

/**
 * Registers NativePrinterExecuteApi on a background task queue: binding waits for USB permission and
 * vendor binds that arrive on the main thread.
 */
public class NativePrinterApiSetup {
    /**
     * The list casts cannot be checked at runtime because of erasure, so their elements are only
     * checked when the API code reads them.
     */
    @SuppressWarnings("unchecked")
    public static void setUp(@NonNull BinaryMessenger messenger, @Nullable NativePrinterGenerated.NativePrinterExecuteApi api) {
        // Uses NativePrinterGenerated.CODEC so that entries and rows inside the arguments decode
        // as their record classes.
        new Pigeon.Host(messenger, "NativePrinterExecuteApi", NativePrinterGenerated.CODEC, api, true)
                .on("bindNativeDevice", a -> api.bindNativeDevice((List<NativePrinterGenerated.PrinterChannelEntry>) a.get(0), (String) a.get(1)))
                .on("health", a -> api.health((NativePrinterGenerated.PrinterChannelEntry) a.get(0), (String) a.get(1)))
                .on("printRaw", a -> api.printRaw((NativePrinterGenerated.PrinterChannelEntry) a.get(0), (byte[]) a.get(1), (String) a.get(2)))
                .on("printRowList", a -> api.printRowList((NativePrinterGenerated.PrinterChannelEntry) a.get(0),
                        (List<NativePrinterGenerated.TicketOriginRowContentEntry>) a.get(1), (String) a.get(2)));
    }
}
