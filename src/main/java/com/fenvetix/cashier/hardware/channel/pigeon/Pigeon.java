package com.fenvetix.cashier.hardware.channel.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * The wire work that the pigeon classes of the hardware_channel_plugin Dart package share: channel
 * names dev.flutter.pigeon.hardware_channel_plugin.&lt;Api&gt;.&lt;method&gt;, the codec of their data
 * classes, host API handlers and Flutter API sends.
 */
final class Pigeon {
    static final String PREFIX = "dev.flutter.pigeon.hardware_channel_plugin.";

    private Pigeon() {
    }

    /** A pigeon data class: its fields as a list, in declaration order. */
    interface Data {
        @NonNull
        ArrayList<Object> toList();
    }

    /** The body of one host API method: the argument list in, the result out. */
    interface Method {
        Object call(@NonNull List<Object> args) throws Exception;
    }

    /** An error that the Dart side answered to a Flutter API call. */
    static final class FlutterError extends RuntimeException {
        final String code;
        final Object details;

        FlutterError(@NonNull String code, @Nullable String message, @Nullable Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    /** The codec of one generated file: its data classes are types 128, 129, ... in the order added. */
    static final class Codec extends StandardMessageCodec {
        private final List<Class<?>> types = new ArrayList<>();
        private final List<Function<List<Object>, Object>> readers = new ArrayList<>();

        @SuppressWarnings("unchecked")
        <T extends Data> Codec add(Class<T> type, Function<List<Object>, T> reader) {
            types.add(type);
            readers.add((Function<List<Object>, Object>) (Function<?, ?>) reader);
            return this;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
            int index = (type & 0xff) - 128;
            return index >= 0 && index < readers.size()
                    ? readers.get(index).apply((List<Object>) readValue(buffer)) : super.readValueOfType(type, buffer);
        }

        @Override
        protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
            int index = value == null ? -1 : types.indexOf(value.getClass());
            if (index < 0) {
                super.writeValue(stream, value);
                return;
            }
            stream.write(128 + index);
            writeValue(stream, ((Data) value).toList());
        }
    }

    /**
     * Registers the methods of one host API, one channel each, on the main thread or on one background
     * task queue; with a null api it clears their handlers.
     */
    static final class Host {
        private final BinaryMessenger messenger;
        private final String api;
        private final MessageCodec<Object> codec;
        private final boolean clear;
        @Nullable
        private final BinaryMessenger.TaskQueue taskQueue;

        Host(@NonNull BinaryMessenger messenger, @NonNull String api, @NonNull MessageCodec<Object> codec,
             @Nullable Object handler, boolean background) {
            this.messenger = messenger;
            this.api = api;
            this.codec = codec;
            this.clear = handler == null;
            this.taskQueue = background && !clear ? messenger.makeBackgroundTaskQueue() : null;
        }

        @SuppressWarnings("unchecked")
        Host on(@NonNull String method, @NonNull Method body) {
            new BasicMessageChannel<>(messenger, PREFIX + api + "." + method, codec, taskQueue)
                    .setMessageHandler(clear ? null : (message, reply) -> {
                        ArrayList<Object> wrapped;
                        try {
                            List<Object> args = message == null ? Collections.emptyList() : (List<Object>) message;
                            wrapped = new ArrayList<>(Collections.singletonList(body.call(args)));
                        } catch (Throwable t) {
                            wrapped = new ArrayList<>(Arrays.asList(t.toString(), t.getClass().getSimpleName(),
                                    "Cause: " + t.getCause()));
                        }
                        reply.reply(wrapped);
                    });
            return this;
        }
    }

    /**
     * Calls a Flutter API method with its argument list; done gets the answered value, or the error:
     * a FlutterError for [code, message, details], "channel-error" when no Dart handler answered.
     */
    @SuppressWarnings("unchecked")
    static void send(@NonNull BinaryMessenger messenger, @NonNull MessageCodec<Object> codec, @NonNull String channel,
                     @Nullable List<Object> args, @NonNull BiConsumer<Object, Throwable> done) {
        new BasicMessageChannel<>(messenger, PREFIX + channel, codec).send(args, reply -> {
            if (!(reply instanceof List)) {
                done.accept(null, new FlutterError("channel-error", "Unable to establish connection on channel: "
                        + PREFIX + channel + ".", ""));
                return;
            }
            List<Object> list = (List<Object>) reply;
            if (list.size() > 1) {
                done.accept(null, new FlutterError((String) list.get(0), (String) list.get(1), list.get(2)));
            } else {
                done.accept(list.isEmpty() ? null : list.get(0), null);
            }
        });
    }

    /** Integer on the wire (small values) or Long, as a Long. */
    @Nullable
    static Long toLong(@Nullable Object value) {
        return value == null ? null : ((Number) value).longValue();
    }

    /** The setters' null check of a non-null field. */
    @NonNull
    static <T> T nonNull(@Nullable T value, @NonNull String field) {
        if (value == null) {
            throw new IllegalStateException("Nonnull field \"" + field + "\" is null.");
        }
        return value;
    }

    @NonNull
    static ArrayList<Object> list(Object... values) {
        return new ArrayList<>(Arrays.asList(values));
    }
}
