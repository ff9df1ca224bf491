// Stand-in for the Flutter embedding class (the real one needs libflutter.so and is not on Maven Central).
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import io.flutter.embedding.engine.FlutterEngine;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Each onCreate builds an engine with the intent's dart_entrypoint_args and attaches the activity
 * before plugins register, so ActivityAware plugins see it at once. It then shows a FlutterView,
 * forwards new intents and results to plugins, and destroys the engine in onDestroy.
 */
public class FlutterActivity extends Activity {
    private static final String TAG = "FlutterActivity";
    private static final String EXTRA_DART_ENTRYPOINT_ARGS = "dart_entrypoint_args";

    @Nullable
    private FlutterEngine flutterEngine;
    @Nullable
    private FlutterView flutterView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The engine is always new here, since the cached_engine_id extra and FlutterEngineCache
        // go unused, where Flutter's activity can reuse a cached engine.
        flutterEngine = new FlutterEngine(getApplicationContext());
        flutterEngine.getDartExecutor().setEntrypointArgs(getDartEntrypointArgs());
        flutterEngine.getPlugins().attachToActivity(this);
        configureFlutterEngine(flutterEngine);
        flutterView = new FlutterView(this);
        setContentView(flutterView);
        flutterEngine.getPlatformViewsController().attachToView(flutterView);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private List<String> getDartEntrypointArgs() {
        Intent intent = getIntent();
        Serializable args = intent == null ? null : intent.getSerializableExtra(EXTRA_DART_ENTRYPOINT_ARGS);
        return args instanceof List ? new ArrayList<>((List<String>) args) : null;
    }

    /** Registers the generated plugins: io.flutter.plugins.GeneratedPluginRegistrant.registerWith(engine). */
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "GeneratedPluginRegistrant not found; no plugins registered.");
        } catch (Exception e) {
            Log.e(TAG, "Tried to automatically register plugins with FlutterEngine (" + flutterEngine
                    + ") but could not find or invoke the GeneratedPluginRegistrant.", e);
        }
    }

    @Nullable
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        if (flutterEngine != null) {
            flutterEngine.getPlugins().onNewIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (flutterEngine != null) {
            flutterEngine.getPlugins().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (flutterEngine != null) {
            flutterEngine.destroy();
        }
    }
}
