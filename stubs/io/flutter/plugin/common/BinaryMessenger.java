// Stand-in for the Flutter embedding class (the real one needs libflutter.so and is not on Maven Central).
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.nio.ByteBuffer;

/**
 * Flutter's interface also has a two-argument send, task queue options and switches for buffering
 * incoming messages; this stub has none of them.
 */
public interface BinaryMessenger {
    interface TaskQueue {}

    default TaskQueue makeBackgroundTaskQueue() {
        throw new UnsupportedOperationException("makeBackgroundTaskQueue not implemented.");
    }

    void send(@NonNull String channel, @Nullable ByteBuffer message, @Nullable BinaryReply callback);

    void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler);

    default void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler,
            @Nullable TaskQueue taskQueue) {
        if (taskQueue != null) {
            throw new UnsupportedOperationException("setMessageHandler called with nonnull taskQueue is not supported.");
        }
        setMessageHandler(channel, handler);
    }

    interface BinaryMessageHandler {
        void onMessage(@Nullable ByteBuffer message, @NonNull BinaryReply reply);
    }

    interface BinaryReply {
        void reply(@Nullable ByteBuffer reply);
    }
}
