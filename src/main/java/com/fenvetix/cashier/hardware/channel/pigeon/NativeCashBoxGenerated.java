package com.fenvetix.cashier.hardware.channel.pigeon;

import androidx.annotation.NonNull;

/** Pigeon classes of the cash box API (channels dev.flutter.pigeon.hardware_channel_plugin.NativeCashBoxApi.*). */
public class NativeCashBoxGenerated {

    /** Host API (main thread, see NativeCashBoxChannels). */
    public interface NativeCashBoxApi {
        void open(@NonNull String cashBoxId);

        void openBySerial(@NonNull String address, @NonNull String data);
    }
}
