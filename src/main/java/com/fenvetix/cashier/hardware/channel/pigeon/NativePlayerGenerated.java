/*
 * Defines the audio player API: a code-and-message result carried as a two-element list, and the
 * host interface both of whose calls return one.
 */
package com.fenvetix.cashier.hardware.channel.pigeon;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/** Pigeon classes of the audio player API (channels dev.flutter.pigeon.hardware_channel_plugin.NativePlayerApi.*). */
public class NativePlayerGenerated {
    /**
     * The codec needs this entry to turn the reply list back into a NativePlayerApiResult.
     */
    static final Pigeon.Codec CODEC = new Pigeon.Codec().add(NativePlayerApiResult.class, NativePlayerApiResult::fromList);

    /** A player call's answer: code 0 success. */
    public static final class NativePlayerApiResult implements Pigeon.Data {
        private Long code;
        private String message;

        NativePlayerApiResult() {
        }

        public static final class Builder {
            /**
             * Index 0 holds code and index 1 message, the order shared by toList and fromList.
             */
            private final List<Object> fields = Pigeon.list(null, null);

            public @NonNull Builder setCode(@NonNull Long v) { fields.set(0, v); return this; }
            public @NonNull Builder setMessage(@NonNull String v) { fields.set(1, v); return this; }
            /**
             * Because build uses fromList, a builder missing code or message meets its non-null
             * checks.
             */
            public @NonNull NativePlayerApiResult build() { return fromList(fields); }
        }

        @Override
        public @NonNull ArrayList<Object> toList() {
            return Pigeon.list(code, message);
        }

        /**
         * Positions must stay in step with toList; code goes through Pigeon.toLong so an Integer
         * from the codec becomes a Long.
         */
        static @NonNull NativePlayerApiResult fromList(@NonNull List<Object> l) {
            NativePlayerApiResult r = new NativePlayerApiResult();
            r.code = Pigeon.nonNull(Pigeon.toLong(l.get(0)), "code");
            r.message = Pigeon.nonNull((String) l.get(1), "message");
            return r;
        }
    }

    /** Host API (main thread, see NativePlayerChannels). */
    public interface NativePlayerApi {
        @NonNull
        NativePlayerApiResult initialize(@NonNull Long index, @NonNull String languageCode);

        @NonNull
        NativePlayerApiResult audioPlayer(@NonNull byte[] data, @NonNull Long delay, @NonNull Boolean autoCancellation, @NonNull String format);
    }
}
