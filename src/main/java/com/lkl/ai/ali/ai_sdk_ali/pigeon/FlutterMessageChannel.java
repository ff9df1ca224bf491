/*
 * Defines the face-pay channel's result class, its host interface, the codec and the error reply.
 * ApiResult travels as the list [code, message, details]: NativeChannelApiCodec writes type byte
 * 128 followed by that list, and rebuilds it through fromList on read. fromList and the builder
 * both go through the checking setters, so a null code or message throws IllegalStateException.
 * wrapError builds the three-string list that a failed call sends back instead of a result.
 */
package com.lkl.ai.ali.ai_sdk_ali.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pigeon classes of the ai_sdk_ali Dart package: the face-pay result and the host API. */
public class FlutterMessageChannel {

    /** Face-pay result: code 0 success, -1 failure; details carries the bar code. */
    public static final class ApiResult {
        private @NonNull Long code;
        private @NonNull String message;
        /**
         * details has no null check and may hold any value the codec can write.
         */
        private @Nullable Object details;

        ApiResult() {
        }

        public @NonNull Long getCode() {
            return code;
        }

        public void setCode(@NonNull Long setterArg) {
            if (setterArg == null) throw new IllegalStateException("Nonnull field \"code\" is null.");
            this.code = setterArg;
        }

        public @NonNull String getMessage() {
            return message;
        }

        public void setMessage(@NonNull String setterArg) {
            if (setterArg == null) throw new IllegalStateException("Nonnull field \"message\" is null.");
            this.message = setterArg;
        }

        public @Nullable Object getDetails() {
            return details;
        }

        public void setDetails(@Nullable Object setterArg) {
            this.details = setterArg;
        }

        public static final class ApiResultBuilder {
            private Long code;
            private String message;

            public @NonNull ApiResultBuilder withCode(@NonNull Long setterArg) {
                this.code = setterArg;
                return this;
            }

            public @NonNull ApiResultBuilder withMessage(@NonNull String setterArg) {
                this.message = setterArg;
                return this;
            }

            /**
             * The builder has no details setter, so a built result always has null details, and a
             * missing code or message throws in the setters.
             */
            public @NonNull ApiResult build() {
                ApiResult result = new ApiResult();
                result.setCode(code);
                result.setMessage(message);
                return result;
            }
        }

        @NonNull
        ArrayList<Object> toList() {
            // This order must match the indices that fromList reads: 0 code, 1 message, 2 details.
            return new ArrayList<>(Arrays.asList(code, message, details));
        }

        static @NonNull ApiResult fromList(@NonNull List<Object> list) {
            ApiResult result = new ApiResult();
            Object code = list.get(0);
            // The standard codec delivers small numbers as Integer; for example, code 0 arrives as
            // Integer 0 and is widened to Long 0.
            result.setCode(code instanceof Integer ? Long.valueOf((Integer) code) : (Long) code);
            result.setMessage((String) list.get(1));
            result.setDetails(list.get(2));
            return result;
        }
    }

    /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
    public interface NativeChannelApi {
        @NonNull
        ApiResult init(@NonNull String appId);

        @NonNull
        ApiResult startFaceRecognize();
    }

    static final class NativeChannelApiCodec extends StandardMessageCodec {
        static final NativeChannelApiCodec INSTANCE = new NativeChannelApiCodec();

        @Override
        protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
            // type is a signed byte, so the tag 128 arrives as -128, and the cast is needed for
            // the comparison to match.
            if (type == (byte) 128) {
                @SuppressWarnings("unchecked") List<Object> list = (List<Object>) readValue(buffer);
                return ApiResult.fromList(list);
            }
            return super.readValueOfType(type, buffer);
        }

        @Override
        protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
            if (value instanceof ApiResult) {
                stream.write(128);
                // Writes the list as an ordinary value after the tag byte, so its elements use the
                // standard encodings.
                writeValue(stream, ((ApiResult) value).toList());
            } else {
                super.writeValue(stream, value);
            }
        }
    }

    @NonNull
    static ArrayList<Object> wrapError(@NonNull Throwable exception) {
        // For example, an exception with no cause gives the third element "Cause: null".
        return new ArrayList<>(Arrays.asList(exception.toString(), exception.getClass().getSimpleName(),
                "Cause: " + exception.getCause()));
    }
}
