/*
 * Binds each NativeChannelApi method to its own BasicMessageChannel, unpacking the decoded
 * argument list by position and replying with either a one-item result list or wrapError's
 * three-item error list. A null api clears the handler on all seven channels. All of them share
 * one background task queue, so the blocking calls run off the main thread.
 */
package com.example.hardware_camera_base.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sets up FlutterMessageChannel.NativeChannelApi on the messenger, channels
 * dev.flutter.pigeon.hardware_camera_base.NativeChannelApi.&lt;method&gt;, on a background task queue
 * (openCamera and captureFrame block while camera callbacks and frames arrive on other threads).
 */
public class NativeChannelApiSetup {
    private static final String PREFIX = "dev.flutter.pigeon.hardware_camera_base.NativeChannelApi.";

    /**
     * Adapts one api method to the decoded argument list, reading arguments by position.
     */
    private interface Call {
        Object run(FlutterMessageChannel.NativeChannelApi api, List<Object> args);
    }

    public static void setUp(@NonNull BinaryMessenger binaryMessenger,
                             @Nullable FlutterMessageChannel.NativeChannelApi api) {
        // Made once per setUp call and passed to every channel registered below.
        BinaryMessenger.TaskQueue taskQueue = binaryMessenger.makeBackgroundTaskQueue();
        register(binaryMessenger, taskQueue, api, "tryGetFaceCameraId", (a, args) -> a.tryGetFaceCameraId());
        register(binaryMessenger, taskQueue, api, "openCamera", (a, args) -> a.openCamera((String) args.get(0),
                toLong(args.get(1)), toLong(args.get(2)), toLong(args.get(3))));
        register(binaryMessenger, taskQueue, api, "stopCamera", (a, args) -> a.stopCamera((String) args.get(0)));
        register(binaryMessenger, taskQueue, api, "getAllCameraIds", (a, args) -> a.getAllCameraIds());
        register(binaryMessenger, taskQueue, api, "captureFrame", (a, args) -> a.captureFrame((String) args.get(0)));
        register(binaryMessenger, taskQueue, api, "getCameraType", (a, args) -> a.getCameraType((String) args.get(0)));
        register(binaryMessenger, taskQueue, api, "closeCameraTexture",
                (a, args) -> a.closeCameraTexture((String) args.get(0), (String) args.get(1)));
    }

    private static Long toLong(Object value) {
        // Width, height and rotation arrive as Integer when they fit in 32 bits; e.g. 1280 decodes
        // as Integer and becomes 1280L.
        return value instanceof Integer ? Long.valueOf((Integer) value) : (Long) value;
    }

    @SuppressWarnings("unchecked")
    private static void register(BinaryMessenger binaryMessenger, BinaryMessenger.TaskQueue taskQueue,
                                 @Nullable FlutterMessageChannel.NativeChannelApi api, String method, Call call) {
        BasicMessageChannel<Object> channel = new BasicMessageChannel<>(binaryMessenger, PREFIX + method,
                FlutterMessageChannel.NativeChannelApiCodec.INSTANCE, taskQueue);
        // Clears this channel's handler so calls from Dart are no longer routed to an api.
        if (api == null) {
            channel.setMessageHandler(null);
            return;
        }
        channel.setMessageHandler((message, reply) -> {
            ArrayList<Object> wrapped;
            try {
                // The result, even null, becomes a one-item list; a ClassCastException from a
                // wrong argument type lands in the catch and is answered as an error.
                wrapped = new ArrayList<>(Collections.singletonList(call.run(api, (List<Object>) message)));
            } catch (Throwable exception) {
                wrapped = FlutterMessageChannel.wrapError(exception);
            }
            // Each message gets one reply, carrying either the result or the error.
            reply.reply(wrapped);
        });
    }
}
