/*
 * Declares the speech channel's data classes, the host interface that serves the Dart side, and
 * the codec that carries them. CODEC is a Pigeon.Codec that writes each data class as its type
 * byte followed by its toList, and rebuilds it with fromList on read. Both fromList methods throw
 * IllegalStateException for a null required field, so a bad message fails when it is decoded.
 */
package com.fenvetix.cashier.hardware.channel.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/** Pigeon classes of the speech API (channels dev.flutter.pigeon.hardware_channel_plugin.NativeSpeakerApi.*). */
public class NativeSpeakerGenerated {
    /**
     * The order of the add calls sets the type bytes: the result class gets 128 and the settings
     * class gets 129, so reordering the calls changes both ids.
     */
    static final Pigeon.Codec CODEC = new Pigeon.Codec().add(NativeSpeakerApiResult.class, NativeSpeakerApiResult::fromList)
            .add(NativeSpeakerSettingsEntry.class, NativeSpeakerSettingsEntry::fromList);

    /** A speech call's answer: code 0 success, -1 failure. */
    public static final class NativeSpeakerApiResult implements Pigeon.Data {
        private Long code;
        private String message;

        NativeSpeakerApiResult() {
        }

        public static final class Builder {
            /**
             * Starts as [null, null], with index 0 for code and 1 for message, the same indices
             * that fromList reads.
             */
            private final List<Object> fields = Pigeon.list(null, null);

            public @NonNull Builder setCode(@NonNull Long v) { fields.set(0, v); return this; }
            public @NonNull Builder setMessage(@NonNull String v) { fields.set(1, v); return this; }
            /**
             * Goes through fromList, so calling build before setting code or message throws
             * IllegalStateException.
             */
            public @NonNull NativeSpeakerApiResult build() { return fromList(fields); }
        }

        @Override
        public @NonNull ArrayList<Object> toList() {
            return Pigeon.list(code, message);
        }

        static @NonNull NativeSpeakerApiResult fromList(@NonNull List<Object> l) {
            NativeSpeakerApiResult r = new NativeSpeakerApiResult();
            // toLong takes either Integer or Long, since the codec sends small numbers as Integer.
            r.code = Pigeon.nonNull(Pigeon.toLong(l.get(0)), "code");
            r.message = Pigeon.nonNull((String) l.get(1), "message");
            return r;
        }
    }

    /** Speech settings: audioType 0 female, 1 male; speed 0..15; key the offline licence serial. */
    public static final class NativeSpeakerSettingsEntry implements Pigeon.Data {
        private Long audioType, speed;
        private String key;

        NativeSpeakerSettingsEntry() {
        }

        public @NonNull Long getAudioType() { return audioType; }
        public @NonNull Long getSpeed() { return speed; }
        public @Nullable String getKey() { return key; }

        @Override
        public @NonNull ArrayList<Object> toList() {
            return Pigeon.list(audioType, speed, key);
        }

        static @NonNull NativeSpeakerSettingsEntry fromList(@NonNull List<Object> l) {
            NativeSpeakerSettingsEntry e = new NativeSpeakerSettingsEntry();
            e.audioType = Pigeon.nonNull(Pigeon.toLong(l.get(0)), "audioType");
            e.speed = Pigeon.nonNull(Pigeon.toLong(l.get(1)), "speed");
            // key is the only field with no null check; a null key stays null.
            e.key = (String) l.get(2);
            return e;
        }
    }

    /** Host API (main thread, see NativeSpeakerChannelSetup). */
    public interface NativeSpeakerApi {
        @NonNull
        Boolean enable();

        @NonNull
        NativeSpeakerApiResult initialize(@NonNull NativeSpeakerSettingsEntry settingsEntry);

        @NonNull
        NativeSpeakerApiResult modify(@NonNull Long speed, @NonNull Long speaker);

        @NonNull
        NativeSpeakerApiResult speak(@NonNull String utteranceId, @NonNull String content, @NonNull Boolean shutUp, @NonNull Long pulseTime);
    }
}
