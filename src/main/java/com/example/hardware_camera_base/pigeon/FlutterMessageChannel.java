/*
 * Defines the messages of the camera host API. ResponseData travels as a three-item list of code,
 * message and details, tagged with type byte 128 by NativeChannelApiCodec, and NativeChannelApi
 * lists the calls the Dart side can make. wrapError turns a thrown exception into the three-item
 * error reply that NativeChannelApiSetup sends back.
 */
package com.example.hardware_camera_base.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pigeon classes of the hardware_camera_base Dart package: the camera result and the host API. */
public class FlutterMessageChannel {

    /** Camera result: code 0 success, -1 failure; details carries a texture id map or a file path. */
    public static final class ResponseData {
        private @NonNull Long code;
        private @NonNull String message;
        private @Nullable Object details;

        /**
         * Package-private; other code gets instances through Builder or fromList.
         */
        ResponseData() {
        }

        public @NonNull Long getCode() {
            return code;
        }

        public void setCode(@NonNull Long setterArg) {
            // The runtime check keeps the NonNull contract even for callers that ignore the
            // annotation, so a null never reaches the codec.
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

        public static final class Builder {
            private Long code;
            private String message;

            public @NonNull Builder setCode(@NonNull Long setterArg) {
                this.code = setterArg;
                return this;
            }

            public @NonNull Builder setMessage(@NonNull String setterArg) {
                this.message = setterArg;
                return this;
            }

            /**
             * Builder has no details setter, so built responses carry null details until
             * setDetails is called; a missing code or message throws IllegalStateException here.
             */
            public @NonNull ResponseData build() {
                ResponseData result = new ResponseData();
                result.setCode(code);
                result.setMessage(message);
                return result;
            }
        }

        @NonNull
        ArrayList<Object> toList() {
            // The order must match fromList's indexes: 0 code, 1 message, 2 details.
            return new ArrayList<>(Arrays.asList(code, message, details));
        }

        static @NonNull ResponseData fromList(@NonNull List<Object> list) {
            ResponseData result = new ResponseData();
            Object code = list.get(0);
            // The standard codec decodes values that fit in 32 bits as Integer, so code 0 arrives
            // as Integer and is widened to 0L; a value read as Long passes through.
            result.setCode(code instanceof Integer ? Long.valueOf((Integer) code) : (Long) code);
            result.setMessage((String) list.get(1));
            result.setDetails(list.get(2));
            return result;
        }
    }

    /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
    public interface NativeChannelApi {
        @Nullable
        String tryGetFaceCameraId();

        @NonNull
        ResponseData openCamera(@NonNull String cameraId, @NonNull Long width, @NonNull Long height,
                                @NonNull Long rotation);

        @NonNull
        ResponseData stopCamera(@NonNull String cameraId);

        @NonNull
        List<String> getAllCameraIds();

        @NonNull
        ResponseData captureFrame(@NonNull String cameraId);

        @NonNull
        Long getCameraType(@NonNull String cameraId);

        @NonNull
        ResponseData closeCameraTexture(@NonNull String id, @NonNull String tagName);
    }

    public static final class NativeChannelApiCodec extends StandardMessageCodec {
        public static final NativeChannelApiCodec INSTANCE = new NativeChannelApiCodec();

        @Override
        protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
            // Type 128 lies above the type bytes the standard codec uses itself; every other type
            // falls through to StandardMessageCodec.
            if (type == (byte) 128) {
                @SuppressWarnings("unchecked") List<Object> list = (List<Object>) readValue(buffer);
                return ResponseData.fromList(list);
            }
            return super.readValueOfType(type, buffer);
        }

        @Override
        protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
            if (value instanceof ResponseData) {
                stream.write(128);
                // The list follows the tag byte in the standard encoding, which readValueOfType
                // reads back with readValue.
                writeValue(stream, ((ResponseData) value).toList());
            } else {
                super.writeValue(stream, value);
            }
        }
    }

    @NonNull
    static ArrayList<Object> wrapError(@NonNull Throwable exception) {
        // Three items: the exception's toString, its simple class name and its cause text, e.g.
        // "Cause: null" when there is none.
        return new ArrayList<>(Arrays.asList(exception.toString(), exception.getClass().getSimpleName(),
                "Cause: " + exception.getCause()));
    }
}
