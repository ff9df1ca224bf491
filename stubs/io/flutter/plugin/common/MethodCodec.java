// Stand-in for the Flutter embedding class (the real one needs libflutter.so and is not on Maven Central).
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.nio.ByteBuffer;

public interface MethodCodec {
    @NonNull
    ByteBuffer encodeMethodCall(@NonNull MethodCall methodCall);

    @NonNull
    MethodCall decodeMethodCall(@NonNull ByteBuffer methodCall);

    @NonNull
    ByteBuffer encodeSuccessEnvelope(@Nullable Object result);

    @NonNull
    ByteBuffer encodeErrorEnvelope(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails);

    @NonNull
    ByteBuffer encodeErrorEnvelopeWithStacktrace(@NonNull String errorCode, @Nullable String errorMessage,
            @Nullable Object errorDetails, @Nullable String errorStacktrace);

    @NonNull
    Object decodeEnvelope(@NonNull ByteBuffer envelope);
}
