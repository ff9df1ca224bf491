// Stand-in for the Flutter embedding class (the real one needs libflutter.so and is not on Maven Central).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import androidx.annotation.NonNull;
import io.flutter.plugin.common.PluginRegistry;

public interface ActivityPluginBinding {
    @NonNull
    Activity getActivity();

    void addActivityResultListener(@NonNull PluginRegistry.ActivityResultListener listener);

    void addOnNewIntentListener(@NonNull PluginRegistry.NewIntentListener listener);
}
