// Stand-in for the Flutter embedding class (the real one needs libflutter.so and is not on Maven Central).
package io.flutter.embedding.engine;

import android.content.Context;
import androidx.annotation.NonNull;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.platform.PlatformViewsController;

/** An engine without JNI: a loopback DartExecutor, a texture registry and the plugin registry. */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final FlutterEngineConnectionRegistry pluginRegistry;

    public FlutterEngine(@NonNull Context context) {
        Context appContext = context.getApplicationContext();
        pluginRegistry = new FlutterEngineConnectionRegistry(appContext != null ? appContext : context, this);
    }

    @NonNull
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    @NonNull
    public FlutterEngineConnectionRegistry getPlugins() {
        return pluginRegistry;
    }

    @NonNull
    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    @NonNull
    public FlutterRenderer getRenderer() {
        return renderer;
    }

    /** Detaches every plugin (activity first, then engine) and stops the task queues. */
    public void destroy() {
        pluginRegistry.destroy();
        dartExecutor.onDetachedFromJNI();
    }
}
