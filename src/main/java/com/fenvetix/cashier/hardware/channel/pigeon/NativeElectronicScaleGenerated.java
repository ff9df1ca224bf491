/*
 * Holds the types for the scale channels: two records that cross the channel as positional lists,
 * the host interface run on a background queue, and a Flutter-side callback that pushes weight
 * readings. CODEC lets both directions encode and decode the two records.
 */
package com.fenvetix.cashier.hardware.channel.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

/** Pigeon classes of the scale API (channels dev.flutter.pigeon.hardware_channel_plugin.NativeElectronicScale*). */
public class NativeElectronicScaleGenerated {
    /**
     * Each add pairs a record class with the fromList that rebuilds it; the entry passed to
     * bindNativeDevice can only be decoded because it is registered here.
     */
    static final Pigeon.Codec CODEC = new Pigeon.Codec().add(ElectronicScaleChannelEntry.class, ElectronicScaleChannelEntry::fromList)
            .add(NativeApiResult.class, NativeApiResult::fromList);

    /**
     * Receives the Dart side's reply to a Flutter API call: success with the decoded value, or
     * error with the failure from the send.
     */
    public interface Result<T> {
        void success(@NonNull T result);

        void error(@NonNull Throwable error);
    }

    /** A scale: "builtin-scale", a tty name or "vid-pid-devId"; brandId picks the frame codec. */
    public static final class ElectronicScaleChannelEntry implements Pigeon.Data {
        private String nativeDeviceId, brandId, usbVendorId, usbProductId;

        ElectronicScaleChannelEntry() {
        }

        public @NonNull String getNativeDeviceId() { return nativeDeviceId; }
        public @Nullable String getBrandId() { return brandId; }
        public @Nullable String getUsbVendorId() { return usbVendorId; }
        public @Nullable String getUsbProductId() { return usbProductId; }

        public static final class Builder {
            /**
             * Four slots in toList order: nativeDeviceId, brandId, usbVendorId, usbProductId.
             */
            private final List<Object> fields = Pigeon.list(null, null, null, null);

            public @NonNull Builder setNativeDeviceId(@NonNull String v) { fields.set(0, v); return this; }
            /**
             * Only nativeDeviceId can be set, so a built entry always has null brand and USB ids;
             * fromList still checks that nativeDeviceId is present.
             */
            public @NonNull ElectronicScaleChannelEntry build() { return fromList(fields); }
        }

        @Override
        public @NonNull ArrayList<Object> toList() {
            return Pigeon.list(nativeDeviceId, brandId, usbVendorId, usbProductId);
        }

        /**
         * nativeDeviceId is the sole required field; the other three are plain casts and may be
         * null.
         */
        static @NonNull ElectronicScaleChannelEntry fromList(@NonNull List<Object> l) {
            ElectronicScaleChannelEntry e = new ElectronicScaleChannelEntry();
            e.nativeDeviceId = Pigeon.nonNull((String) l.get(0), "nativeDeviceId");
            e.brandId = (String) l.get(1);
            e.usbVendorId = (String) l.get(2);
            e.usbProductId = (String) l.get(3);
            return e;
        }
    }

    /** A scale call's answer: code 0 success, -1 failure. */
    public static final class NativeApiResult implements Pigeon.Data {
        /**
         * Fields are declared in a different order than they travel: the list is nativeDeviceId,
         * code, message.
         */
        private String nativeDeviceId, message;
        private Long code;

        NativeApiResult() {
        }

        public static final class Builder {
            private final List<Object> fields = Pigeon.list(null, null, null);

            public @NonNull Builder setNativeDeviceId(@NonNull String v) { fields.set(0, v); return this; }
            public @NonNull Builder setCode(@NonNull Long v) { fields.set(1, v); return this; }
            public @NonNull Builder setMessage(@NonNull String v) { fields.set(2, v); return this; }
            /**
             * Goes through fromList, so all three fields must be set before build.
             */
            public @NonNull NativeApiResult build() { return fromList(fields); }
        }

        @Override
        public @NonNull ArrayList<Object> toList() {
            return Pigeon.list(nativeDeviceId, code, message);
        }

        static @NonNull NativeApiResult fromList(@NonNull List<Object> l) {
            NativeApiResult r = new NativeApiResult();
            r.nativeDeviceId = Pigeon.nonNull((String) l.get(0), "nativeDeviceId");
            // code is read at index 1 and passes through Pigeon.toLong because a value such as 0
            // or -1 may arrive as Integer.
            r.code = Pigeon.nonNull(Pigeon.toLong(l.get(1)), "code");
            r.message = Pigeon.nonNull((String) l.get(2), "message");
            return r;
        }
    }

    /** Host API (on a background task queue, see NativeElectronicScaleChannels). */
    public interface NativeElectronicScaleExecuteApi {
        @NonNull
        NativeApiResult health(@NonNull String nativeDeviceId);

        @NonNull
        NativeApiResult bindNativeDevice(@NonNull ElectronicScaleChannelEntry entry, @NonNull String brandId);

        @NonNull
        NativeApiResult unbindNativeDevice(@NonNull String nativeDeviceId);

        @NonNull
        NativeApiResult scaleZero(@NonNull String nativeDeviceId);

        /**
         * The only method in this interface whose answer may be null.
         */
        @Nullable
        ElectronicScaleChannelEntry getBuiltinScale(@NonNull String requestId);
    }

    /** Flutter API: the weight stream, in grams. */
    public static class NativeElectronicScaleCallback {
        private final BinaryMessenger messenger;

        public NativeElectronicScaleCallback(@NonNull BinaryMessenger messenger) {
            this.messenger = messenger;
        }

        public void onWeightScaleChanged(@NonNull Long weightScale, @NonNull Boolean isStabilize, @NonNull Result<Long> result) {
            // Sends [weightScale, isStabilize] on the callback channel; an error reply goes to
            // result.error, otherwise the reply value passes through Pigeon.toLong into
            // result.success.
            Pigeon.send(messenger, CODEC, "NativeElectronicScaleCallback.onWeightScaleChanged", Pigeon.list(weightScale, isStabilize),
                    (value, error) -> { if (error != null) result.error(error); else result.success(Pigeon.toLong(value)); });
        }
    }
}
