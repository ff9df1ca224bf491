/*
 * Registers Dart-callable handlers for two Pigeon channels on a Flutter BinaryMessenger and
 * forwards them to a NativeChannelApi implementation. "init" passes its single string argument to
 * api.init, and "startFaceRecognize" calls api.startFaceRecognize with no arguments. Each handler
 * replies with a one-element list holding the result, or with the error list from
 * FlutterMessageChannel.wrapError when the call throws. Both channels share the single task queue
 * created on each setUp call, and a null api clears the two handlers instead of installing them.
 */
package com.lkl.ai.ali.ai_sdk_ali.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sets up FlutterMessageChannel.NativeChannelApi on the messenger, channels
 * dev.flutter.pigeon.ai_sdk_ali.NativeChannelApi.&lt;method&gt;, on a background task queue (both calls block
 * while the BPaaS work runs on the main thread).
 */
public class NativeChannelApiSetup {
    private static final String PREFIX = "dev.flutter.pigeon.ai_sdk_ali.NativeChannelApi.";

    public static void setUp(@NonNull BinaryMessenger binaryMessenger,
                             @Nullable FlutterMessageChannel.NativeChannelApi api) {
        // The two channels below get this same queue, so their handlers run off the platform
        // thread.
        BinaryMessenger.TaskQueue taskQueue = binaryMessenger.makeBackgroundTaskQueue();
        BasicMessageChannel<Object> init = new BasicMessageChannel<>(binaryMessenger, PREFIX + "init",
                FlutterMessageChannel.NativeChannelApiCodec.INSTANCE, taskQueue);
        BasicMessageChannel<Object> start = new BasicMessageChannel<>(binaryMessenger, PREFIX + "startFaceRecognize",
                FlutterMessageChannel.NativeChannelApiCodec.INSTANCE, taskQueue);
        // With no api, both handlers are removed. The channel objects are still built with the
        // same names and codec, so calling setUp(messenger, null) unregisters exactly what an
        // earlier call registered.
        if (api == null) {
            init.setMessageHandler(null);
            start.setMessageHandler(null);
            return;
        }
        init.setMessageHandler((message, reply) -> {
            // Pigeon sends the call arguments as a list, and init reads its string from index 0.
            List<Object> args = (List<Object>) message;
            ArrayList<Object> wrapped;
            try {
                // A one-element list is the success reply, and the Dart side reads the result at
                // index 0.
                wrapped = new ArrayList<>(Collections.singletonList(api.init((String) args.get(0))));
            } catch (Throwable exception) {
                // Throwable is caught, so Errors are also caught, and Dart still gets an error
                // reply.
                wrapped = FlutterMessageChannel.wrapError(exception);
            }
            reply.reply(wrapped);
        });
        start.setMessageHandler((message, reply) -> {
            ArrayList<Object> wrapped;
            try {
                // startFaceRecognize takes no arguments, so the message is not read.
                wrapped = new ArrayList<>(Collections.singletonList(api.startFaceRecognize()));
            } catch (Throwable exception) {
                wrapped = FlutterMessageChannel.wrapError(exception);
            }
            reply.reply(wrapped);
        });
    }
}
