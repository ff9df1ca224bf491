/*
 * Declares the result type that Yingeo plugin calls hand back over the channel: a long code with a
 * message. Values are made only through the nested Builder, whose build copies whatever its
 * setters stored into a new ResultWrapper, including null for a setter that was never called.
 */
package com.lkl.ai.yingeo.ai_sdk_yingeo.pigeon;

import androidx.annotation.NonNull;

/**
 * Channel types of the Yingeo AI plugin.
 */
public class FlutterMessageChannel {
    /** A code and a message, as the SDK or the service answers. */
    public static final class ResultWrapper {
        private @NonNull Long code;
        private @NonNull String message;

        public @NonNull Long getCode() {
            return code;
        }

        public @NonNull String getMessage() {
            return message;
        }

        /**
         * Each build creates a separate ResultWrapper, so one Builder can produce several results.
         */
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

            public @NonNull ResultWrapper build() {
                ResultWrapper pigeonReturn = new ResultWrapper();
                pigeonReturn.code = code;
                pigeonReturn.message = message;
                return pigeonReturn;
            }
        }
    }
}
