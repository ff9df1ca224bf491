// Stand-in for the Flutter embedding class (the real one needs libflutter.so and is not on Maven Central).
package io.flutter.plugin.common;

import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Typed messages over a BinaryMessenger; this stub has only the two-argument send and no channel
 * buffer resizing, both of which Flutter's class also offers.
 */
public final class BasicMessageChannel<T> {
    private static final String TAG = "BasicMessageChannel#";

    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;
    @Nullable
    private final BinaryMessenger.TaskQueue taskQueue;

    public BasicMessageChannel(@NonNull BinaryMessenger messenger, @NonNull String name, @NonNull MessageCodec<T> codec) {
        this(messenger, name, codec, null);
    }

    public BasicMessageChannel(@NonNull BinaryMessenger messenger, @NonNull String name, @NonNull MessageCodec<T> codec,
            @Nullable BinaryMessenger.TaskQueue taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.taskQueue = taskQueue;
    }

    public void send(@Nullable T message, @Nullable Reply<T> callback) {
        messenger.send(name, codec.encodeMessage(message), callback == null ? null : reply -> {
            try {
                callback.reply(codec.decodeMessage(reply));
            } catch (RuntimeException e) {
                Log.e(TAG + name, "Failed to handle message reply", e);
            }
        });
    }

    public void setMessageHandler(@Nullable MessageHandler<T> handler) {
        BinaryMessenger.BinaryMessageHandler h = handler == null ? null : (message, callback) -> {
            try {
                handler.onMessage(codec.decodeMessage(message), reply -> callback.reply(codec.encodeMessage(reply)));
            } catch (RuntimeException e) {
                Log.e(TAG + name, "Failed to handle message", e);
                callback.reply(null);
            }
        };
        if (taskQueue != null) {
            messenger.setMessageHandler(name, h, taskQueue);
        } else {
            messenger.setMessageHandler(name, h);
        }
    }

    public interface MessageHandler<T> {
        void onMessage(@Nullable T message, @NonNull Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(@Nullable T reply);
    }
}
