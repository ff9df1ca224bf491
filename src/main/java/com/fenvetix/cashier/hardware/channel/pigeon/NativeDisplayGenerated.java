/*
 * Defines the customer display API types: a result record that crosses the channel as a
 * two-element list, and the host interface whose methods each return one.
 */
package com.fenvetix.cashier.hardware.channel.pigeon;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/** Pigeon classes of the customer display API (channels dev.flutter.pigeon.hardware_channel_plugin.NativeDisplayApi.*). */
public class NativeDisplayGenerated {
    /**
     * Registers NativeDisplayApiResult with its decoder so the codec can rebuild it from the list
     * that toList produces.
     */
    static final Pigeon.Codec CODEC = new Pigeon.Codec().add(NativeDisplayApiResult.class, NativeDisplayApiResult::fromList);

    /** A display call's answer: code 0 success. */
    public static final class NativeDisplayApiResult implements Pigeon.Data {
        private Long code;
        private String message;

        NativeDisplayApiResult() {
        }

        public static final class Builder {
            /**
             * Starts as [null, null]; index 0 is code and 1 is message, the same positions toList
             * writes and fromList reads.
             */
            private final List<Object> fields = Pigeon.list(null, null);

            public @NonNull Builder setCode(@NonNull Long v) { fields.set(0, v); return this; }
            public @NonNull Builder setMessage(@NonNull String v) { fields.set(1, v); return this; }
            /**
             * Builds through fromList, so leaving code or message unset meets the same non-null
             * checks a decoded message would.
             */
            public @NonNull NativeDisplayApiResult build() { return fromList(fields); }
        }

        @Override
        public @NonNull ArrayList<Object> toList() {
            return Pigeon.list(code, message);
        }

        /**
         * Reads by position, so reordering toList without fromList would swap fields; code passes
         * through Pigeon.toLong because the codec may hand over an Integer.
         */
        static @NonNull NativeDisplayApiResult fromList(@NonNull List<Object> l) {
            NativeDisplayApiResult r = new NativeDisplayApiResult();
            r.code = Pigeon.nonNull(Pigeon.toLong(l.get(0)), "code");
            r.message = Pigeon.nonNull((String) l.get(1), "message");
            return r;
        }
    }

    /** Host API (main thread, see NativeDisplayChannels); address is a bare serial device name. */
    public interface NativeDisplayApi {
        @NonNull
        NativeDisplayApiResult close(@NonNull String address);

        @NonNull
        NativeDisplayApiResult lightOff(@NonNull String address);

        @NonNull
        NativeDisplayApiResult open(@NonNull String address, @NonNull String deviceModel, @NonNull String connectionMethod);

        @NonNull
        NativeDisplayApiResult send(@NonNull String address, @NonNull String info);

        @NonNull
        NativeDisplayApiResult sendRaw(@NonNull String address, @NonNull byte[] data);

        @NonNull
        NativeDisplayApiResult sendWithLabel(@NonNull String address, @NonNull String info, @NonNull String label);
    }
}
