// Stand-in for the Flutter embedding class (the real one needs libflutter.so and is not on Maven Central).
package io.flutter.plugin.platform;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import io.flutter.embedding.android.FlutterView;

public class PlatformViewsController {
    @Nullable
    private FlutterView flutterView;

    public void attachToView(@NonNull FlutterView newFlutterView) {
        flutterView = newFlutterView;
    }
}
