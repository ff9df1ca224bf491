// Stand-in for the Flutter embedding class (the real one needs libflutter.so and is not on Maven Central).
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Two-sided loopback messenger. This object is the platform side (what plugins see); getDartSide()
 * is the side Dart would use (launcher, tests). Messages arrive as fresh buffers at position 0;
 * a buffer sent with position > 0 carries the bytes before its position (as the real engine reads
 * it), one at position 0 the bytes up to its limit.
 */
public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    /** A message the platform side sent towards Dart. */
    public static final class Message {
        public final String channel;
        @Nullable
        private final byte[] bytes;

        Message(String channel, @Nullable byte[] bytes) {
            this.channel = channel;
            this.bytes = bytes;
        }

        /** The payload at position 0 (a new buffer on every call), or null. */
        @Nullable
        public ByteBuffer message() {
            return wrap(bytes);
        }
    }

    private static final class SerialTaskQueue implements TaskQueue {
        final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "flutter-task-queue");
            t.setDaemon(true);
            return t;
        });
    }

    private static final class HandlerEntry {
        final BinaryMessageHandler handler;
        @Nullable
        final SerialTaskQueue queue;

        HandlerEntry(BinaryMessageHandler handler, @Nullable SerialTaskQueue queue) {
            this.handler = handler;
            this.queue = queue;
        }
    }

    /** Replies at most once, like the real engine's reply object; forwards a copy at position 0. */
    private static final class OnceReply implements BinaryReply {
        final AtomicBoolean done = new AtomicBoolean();
        @Nullable
        final BinaryReply target;

        OnceReply(@Nullable BinaryReply target) {
            this.target = target;
        }

        @Override
        public void reply(@Nullable ByteBuffer reply) {
            if (done.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted");
            }
            if (target != null) {
                target.reply(wrap(toBytes(reply)));
            }
        }
    }

    private final Map<String, HandlerEntry> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final List<Message> platformSends = Collections.synchronizedList(new ArrayList<>());
    private final List<SerialTaskQueue> taskQueues = new CopyOnWriteArrayList<>();
    private final BinaryMessenger dartSide = new DartSide();
    private volatile List<String> entrypointArgs = Collections.emptyList();

    /** The Dart end of the loopback. */
    @NonNull
    public BinaryMessenger getDartSide() {
        return dartSide;
    }

    /** The dart_entrypoint_args recorded at start; empty when none. */
    @NonNull
    public List<String> getEntrypointArgs() {
        return entrypointArgs;
    }

    public void setEntrypointArgs(@Nullable List<String> args) {
        entrypointArgs = args == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(args));
    }

    /** Every message the platform side has sent, in order. */
    @NonNull
    public List<Message> getPlatformSends() {
        synchronized (platformSends) {
            return new ArrayList<>(platformSends);
        }
    }

    public void clearPlatformSends() {
        platformSends.clear();
    }

    /** Called by FlutterEngine.destroy(): queued tasks still run, new ones are dropped. */
    public void onDetachedFromJNI() {
        for (SerialTaskQueue queue : taskQueues) {
            queue.executor.shutdown();
        }
    }

    @Override
    public TaskQueue makeBackgroundTaskQueue() {
        SerialTaskQueue queue = new SerialTaskQueue();
        taskQueues.add(queue);
        return queue;
    }

    /** Platform -> Dart: recorded, then handed to the Dart handler at once; no handler replies null. */
    @Override
    public void send(@NonNull String channel, @Nullable ByteBuffer message, @Nullable BinaryReply callback) {
        byte[] bytes = toBytes(message);
        platformSends.add(new Message(channel, bytes));
        OnceReply reply = new OnceReply(callback);
        BinaryMessageHandler handler = dartHandlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(wrap(bytes), reply);
        }
    }

    @Override
    public void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler) {
        setMessageHandler(channel, handler, null);
    }

    @Override
    public void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler,
            @Nullable TaskQueue taskQueue) {
        if (handler == null) {
            platformHandlers.remove(channel);
            return;
        }
        platformHandlers.put(channel, new HandlerEntry(handler, (SerialTaskQueue) taskQueue));
    }

    /** Dart -> platform: the handler runs on the main looper or its task queue; no handler replies null. */
    private void dispatchToPlatform(String channel, @Nullable ByteBuffer message, @Nullable BinaryReply callback) {
        OnceReply reply = new OnceReply(callback);
        HandlerEntry entry = platformHandlers.get(channel);
        if (entry == null) {
            reply.reply(null);
            return;
        }
        byte[] bytes = toBytes(message);
        Runnable task = () -> {
            try {
                entry.handler.onMessage(wrap(bytes), reply);
            } catch (RuntimeException e) {
                Log.e(TAG, "Uncaught exception in binary message listener for " + channel, e);
                if (!reply.done.get()) {
                    reply.reply(null);
                }
            }
        };
        if (entry.queue == null) {
            new Handler(Looper.getMainLooper()).post(task);
            return;
        }
        try {
            entry.queue.executor.execute(task);
        } catch (RejectedExecutionException e) {
            reply.reply(null);
        }
    }

    private final class DartSide implements BinaryMessenger {
        @Override
        public void send(@NonNull String channel, @Nullable ByteBuffer message, @Nullable BinaryReply callback) {
            dispatchToPlatform(channel, message, callback);
        }

        @Override
        public void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler) {
            if (handler == null) {
                dartHandlers.remove(channel);
            } else {
                dartHandlers.put(channel, handler);
            }
        }
    }

    @Nullable
    static byte[] toBytes(@Nullable ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        ByteBuffer copy = buffer.duplicate();
        int end = copy.position() != 0 ? copy.position() : copy.limit();
        byte[] bytes = new byte[end];
        copy.position(0);
        copy.get(bytes);
        return bytes;
    }

    @Nullable
    static ByteBuffer wrap(@Nullable byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        buffer.flip();
        return buffer;
    }
}
