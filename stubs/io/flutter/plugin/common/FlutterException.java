// Stand-in for the Flutter embedding class (the real one needs libflutter.so and is not on Maven Central).
package io.flutter.plugin.common;

import androidx.annotation.Nullable;

public class FlutterException extends RuntimeException {
    public final String code;
    @Nullable
    public final Object details;

    FlutterException(String code, @Nullable String message, @Nullable Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
