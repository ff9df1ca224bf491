// Stand-in for the Flutter embedding class (the real one needs libflutter.so and is not on Maven Central).
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import io.flutter.plugin.editing.TextInputPlugin;

public class FlutterView extends FrameLayout {
    @NonNull
    private final TextInputPlugin textInputPlugin;

    public FlutterView(@NonNull Context context) {
        super(context);
        textInputPlugin = new TextInputPlugin(this);
    }
}
