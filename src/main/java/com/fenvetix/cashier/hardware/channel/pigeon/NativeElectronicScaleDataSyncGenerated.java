/*
 * Declares the scale data sync host interface: one read call and three write calls sharing the
 * same model, brand, method and filter-type arguments.
 */
package com.fenvetix.cashier.hardware.channel.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Pigeon classes of the scale data sync API (channels dev.flutter.pigeon.hardware_channel_plugin.NativeElectronicScaleDataSyncApi.*). */
public class NativeElectronicScaleDataSyncGenerated {

    /** Host API (on a background task queue, see NativeElectronicScaleDataSyncChannels). */
    public interface NativeElectronicScaleDataSyncApi {
        /**
         * Only readScaleData may return null; its fifth argument is an address, while the write
         * calls take a request string in that position.
         */
        @Nullable
        String readScaleData(@NonNull String modelId, @NonNull String brand, @NonNull String method, @NonNull Long filterType, @NonNull String address);

        /**
         * Each write call answers with a non-null Boolean.
         */
        @NonNull
        Boolean writeHotKey(@NonNull String modelId, @NonNull String brand, @NonNull String method, @NonNull Long filterType, @NonNull String request);

        @NonNull
        Boolean writePLU(@NonNull String modelId, @NonNull String brand, @NonNull String method, @NonNull Long filterType, @NonNull String request);

        @NonNull
        Boolean writeTemplate(@NonNull String modelId, @NonNull String brand, @NonNull String method, @NonNull Long filterType, @NonNull String request);
    }
}
