// Stand-in for the Flutter embedding class (the real one needs libflutter.so and is not on Maven Central).
package io.flutter.plugin.common;

import androidx.annotation.Nullable;
import java.nio.ByteBuffer;

public interface MessageCodec<T> {
    @Nullable
    ByteBuffer encodeMessage(@Nullable T message);

    @Nullable
    T decodeMessage(@Nullable ByteBuffer message);
}
