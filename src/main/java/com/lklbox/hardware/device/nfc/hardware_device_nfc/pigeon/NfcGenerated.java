/*
 * Defines the NFC read result exchanged with Dart, the codec that carries it, and the host
 * interface with its channel registration. A Dart call arrives on a named channel, NfcApiCodec
 * decodes its argument list, and the handler calls the NfcApi implementation. The returned
 * NfcResponse is then encoded as type tag 128 followed by its field list. Failures go back as the
 * three-element list from wrapError. NfcResponse keeps its fields in a fixed order (code, details,
 * message), and toList and fromList both depend on that order.
 */
package com.lklbox.hardware.device.nfc.hardware_device_nfc.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Pigeon classes of the hardware_device_nfc Dart package: the read response and the host API. */
public class NfcGenerated {

    /** Read response: code 0 success, -1 failure, -2 cancelled; details carries the card data. */
    public static final class NfcResponse {
        private @NonNull Long code;
        private @Nullable String details;
        private @NonNull String message;

        /**
         * Package-private, so outside code builds instances through NfcResponseBuilder.
         */
        NfcResponse() {
        }

        public @NonNull Long getCode() {
            return code;
        }

        public void setCode(@NonNull Long setterArg) {
            // A null code is rejected at once, so a response is never built without a code.
            if (setterArg == null) throw new IllegalStateException("Nonnull field \"code\" is null.");
            this.code = setterArg;
        }

        public @Nullable String getDetails() {
            return details;
        }

        public void setDetails(@Nullable String setterArg) {
            this.details = setterArg;
        }

        public @NonNull String getMessage() {
            return message;
        }

        public void setMessage(@NonNull String setterArg) {
            // Same rule as setCode: a missing message fails here instead of reaching Dart as null.
            if (setterArg == null) throw new IllegalStateException("Nonnull field \"message\" is null.");
            this.message = setterArg;
        }

        public static final class NfcResponseBuilder {
            private Long code;
            private String details;
            private String message;

            public @NonNull NfcResponseBuilder setCode(@NonNull Long setterArg) {
                this.code = setterArg;
                return this;
            }

            public @NonNull NfcResponseBuilder setDetails(@Nullable String setterArg) {
                this.details = setterArg;
                return this;
            }

            public @NonNull NfcResponseBuilder setMessage(@NonNull String setterArg) {
                this.message = setterArg;
                return this;
            }

            /**
             * build goes through the checking setters, so a builder with no code or no message
             * throws IllegalStateException, while an unset details stays null.
             */
            public @NonNull NfcResponse build() {
                NfcResponse result = new NfcResponse();
                result.setCode(code);
                result.setDetails(details);
                result.setMessage(message);
                return result;
            }
        }

        @NonNull
        ArrayList<Object> toList() {
            // Index 0 is code, 1 is details and 2 is message. fromList reads the same indices, so
            // the two must change together.
            return new ArrayList<>(Arrays.asList(code, details, message));
        }

        static @NonNull NfcResponse fromList(@NonNull List<Object> list) {
            NfcResponse result = new NfcResponse();
            Object code = list.get(0);
            // StandardMessageCodec decodes integers that fit in 32 bits as Integer and larger ones
            // as Long, so a code of -1 from Dart arrives as Integer and is widened to -1L here.
            result.setCode(code instanceof Integer ? Long.valueOf((Integer) code) : (Long) code);
            // details may be null, and setDetails accepts null.
            result.setDetails((String) list.get(1));
            result.setMessage((String) list.get(2));
            return result;
        }
    }

    static final class NfcApiCodec extends StandardMessageCodec {
        static final NfcApiCodec INSTANCE = new NfcApiCodec();

        @Override
        protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
            // 128 is the tag this codec uses for NfcResponse, above the standard codec's own tags.
            // Every other tag goes to the standard decoder.
            if (type == (byte) 128) {
                // The payload after the tag is the field list that writeValue wrote, decoded by
                // the standard list reader.
                @SuppressWarnings("unchecked") List<Object> list = (List<Object>) readValue(buffer);
                return NfcResponse.fromList(list);
            }
            return super.readValueOfType(type, buffer);
        }

        @Override
        protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
            if (value instanceof NfcResponse) {
                // Writes the tag first so readValueOfType can recognise the value, then writes the
                // fields as an ordinary list.
                stream.write(128);
                writeValue(stream, ((NfcResponse) value).toList());
            } else {
                // Values other than NfcResponse, including the argument and reply lists
                // themselves, use the standard encoding.
                super.writeValue(stream, value);
            }
        }
    }

    /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
    public interface NfcApi {
        @NonNull
        NfcResponse getECnyHardWalletPayCode(@NonNull Long number, @NonNull String code, @NonNull String cardId);

        @NonNull
        NfcResponse getIcIdCardNumber(@NonNull String deviceName);

        /**
         * Channels dev.flutter.pigeon.hardware_device_nfc.NfcApi.&lt;method&gt; on a background task queue:
         * both readers block while their dispatch work runs on the main thread.
         */
        static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable NfcApi api) {
            // Both NFC channels share this one queue, so their handlers run off the platform
            // thread.
            BinaryMessenger.TaskQueue taskQueue = binaryMessenger.makeBackgroundTaskQueue();
            String prefix = "dev.flutter.pigeon.hardware_device_nfc.NfcApi.";
            BasicMessageChannel<Object> payCode = new BasicMessageChannel<>(binaryMessenger,
                    prefix + "getECnyHardWalletPayCode", NfcApiCodec.INSTANCE, taskQueue);
            BasicMessageChannel<Object> icId = new BasicMessageChannel<>(binaryMessenger,
                    prefix + "getIcIdCardNumber", NfcApiCodec.INSTANCE, taskQueue);
            // A null api removes both handlers. NfcSession.close relies on this to detach the
            // reader from the messenger.
            if (api == null) {
                payCode.setMessageHandler(null);
                icId.setMessageHandler(null);
                return;
            }
            payCode.setMessageHandler((message, reply) -> {
                List<Object> args = (List<Object>) message;
                // Read before the try block, then widened the same way as in fromList: a small
                // Dart int arrives as Integer.
                Object number = args.get(0);
                ArrayList<Object> wrapped;
                try {
                    wrapped = new ArrayList<>(Collections.singletonList(api.getECnyHardWalletPayCode(
                            number instanceof Integer ? Long.valueOf((Integer) number) : (Long) number,
                            (String) args.get(1), (String) args.get(2))));
                } catch (Throwable exception) {
                    // Any Throwable, including a ClassCastException from a mistyped argument,
                    // becomes an error reply instead of leaving Dart without an answer.
                    wrapped = wrapError(exception);
                }
                reply.reply(wrapped);
            });
            icId.setMessageHandler((message, reply) -> {
                List<Object> args = (List<Object>) message;
                ArrayList<Object> wrapped;
                try {
                    // The device name is the only argument, at index 0.
                    wrapped = new ArrayList<>(Collections.singletonList(api.getIcIdCardNumber((String) args.get(0))));
                } catch (Throwable exception) {
                    wrapped = wrapError(exception);
                }
                reply.reply(wrapped);
            });
        }
    }

    @NonNull
    static ArrayList<Object> wrapError(@NonNull Throwable exception) {
        // A success reply has one element, and this error reply has three: toString, the simple
        // class name, and the cause. With no cause, the third element reads "Cause: null".
        return new ArrayList<>(Arrays.asList(exception.toString(), exception.getClass().getSimpleName(),
                "Cause: " + exception.getCause()));
    }
}
