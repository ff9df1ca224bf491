/*
 * Describes USB and serial devices to the Dart side: one record that crosses the channel as an
 * eight-element list, a host interface listing paths and devices, and a listener that tells the
 * Dart side when a device comes or goes. CODEC decodes the record in both directions.
 */
package com.fenvetix.cashier.hardware.channel.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

/** Pigeon classes of the serial device API (channels dev.flutter.pigeon.hardware_channel_plugin.SerialDevice*). */
public class NativeSerialDeviceGenerated {
    /**
     * Only SerialDeviceChannelEntry is registered, the one record both the host replies and the
     * listener messages carry.
     */
    static final Pigeon.Codec CODEC = new Pigeon.Codec().add(SerialDeviceChannelEntry.class, SerialDeviceChannelEntry::fromList);

    /**
     * Used for listener calls, whose reply carries no value: success() or the error from the send.
     */
    public interface VoidResult {
        void success();

        void error(@NonNull Throwable error);
    }

    /** A USB device as the Dart side sees it; deviceId is "vid-pid-devId". */
    public static final class SerialDeviceChannelEntry implements Pigeon.Data {
        /**
         * Every field is optional; none goes through Pigeon.nonNull.
         */
        private String name, vendorId, productId, serialNumber, manufacturerName, productName, deviceId, usbPath;

        SerialDeviceChannelEntry() {
        }

        /**
         * Only these four fields can be changed after construction; the rest are fixed at build or
         * decode time.
         */
        public void setVendorId(@Nullable String v) { vendorId = v; }
        public void setProductId(@Nullable String v) { productId = v; }
        public void setSerialNumber(@Nullable String v) { serialNumber = v; }
        public void setUsbPath(@Nullable String v) { usbPath = v; }

        public static final class Builder {
            /**
             * Eight slots in toList order: name, vendorId, productId, serialNumber,
             * manufacturerName, productName, deviceId, usbPath.
             */
            private final List<Object> fields = Pigeon.list(null, null, null, null, null, null, null, null);

            public @NonNull Builder setName(@Nullable String v) { fields.set(0, v); return this; }
            public @NonNull Builder setVendorId(@Nullable String v) { fields.set(1, v); return this; }
            public @NonNull Builder setProductId(@Nullable String v) { fields.set(2, v); return this; }
            public @NonNull Builder setSerialNumber(@Nullable String v) { fields.set(3, v); return this; }
            public @NonNull Builder setManufacturerName(@Nullable String v) { fields.set(4, v); return this; }
            public @NonNull Builder setProductName(@Nullable String v) { fields.set(5, v); return this; }
            public @NonNull Builder setDeviceId(@Nullable String v) { fields.set(6, v); return this; }
            public @NonNull Builder setUsbPath(@Nullable String v) { fields.set(7, v); return this; }
            public @NonNull SerialDeviceChannelEntry build() { return fromList(fields); }
        }

        @Override
        public @NonNull ArrayList<Object> toList() {
            return Pigeon.list(name, vendorId, productId, serialNumber, manufacturerName, productName, deviceId, usbPath);
        }

        /**
         * Plain casts at fixed positions, so an unset builder slot or an absent value just leaves
         * that field null.
         */
        static @NonNull SerialDeviceChannelEntry fromList(@NonNull List<Object> l) {
            SerialDeviceChannelEntry e = new SerialDeviceChannelEntry();
            e.name = (String) l.get(0);
            e.vendorId = (String) l.get(1);
            e.productId = (String) l.get(2);
            e.serialNumber = (String) l.get(3);
            e.manufacturerName = (String) l.get(4);
            e.productName = (String) l.get(5);
            e.deviceId = (String) l.get(6);
            e.usbPath = (String) l.get(7);
            return e;
        }
    }

    /** Host API (main thread, see SerialDeviceApiSetup). */
    public interface SerialDeviceApi {
        /**
         * Both listing calls take a role string; their lists are declared non-null.
         */
        @NonNull
        List<String> getAllSerialPathList(@NonNull String roleArg);

        @NonNull
        List<SerialDeviceChannelEntry> getAllUsbDeviceList(@NonNull String roleArg);
    }

    /** Flutter API: USB devices attached and detached. */
    public static class SerialDeviceListener {
        private final BinaryMessenger messenger;

        public SerialDeviceListener(@NonNull BinaryMessenger messenger) {
            this.messenger = messenger;
        }

        /**
         * Attach and detach share send and differ only in the channel name suffix.
         */
        public void onSerialDeviceAttached(@NonNull SerialDeviceChannelEntry entry, @NonNull VoidResult result) {
            send("onSerialDeviceAttached", entry, result);
        }

        public void onSerialDeviceDetached(@NonNull SerialDeviceChannelEntry entry, @NonNull VoidResult result) {
            send("onSerialDeviceDetached", entry, result);
        }

        private void send(String method, SerialDeviceChannelEntry entry, VoidResult result) {
            // Wraps the entry in a one-element list as the argument; the reply value is ignored,
            // only an error is passed on, otherwise success() is called.
            Pigeon.send(messenger, CODEC, "SerialDeviceListener." + method, Pigeon.list(entry),
                    (value, error) -> { if (error != null) result.error(error); else result.success(); });
        }
    }
}
