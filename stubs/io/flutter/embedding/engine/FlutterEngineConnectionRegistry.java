// Stand-in for the Flutter embedding class (the real one needs libflutter.so and is not on Maven Central).
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The engine's plugin registry and activity control surface. */
public class FlutterEngineConnectionRegistry {
    private static final String TAG = "FlutterEngineCxnRegstry";

    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    @Nullable
    private FlutterEngineActivityPluginBinding activityPluginBinding;

    FlutterEngineConnectionRegistry(@NonNull Context appContext, @NonNull FlutterEngine engine) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(
                appContext, engine, engine.getDartExecutor(), engine.getRenderer());
    }

    /** onAttachedToEngine, then onAttachedToActivity at once when an activity is attached. */
    public void add(@NonNull FlutterPlugin plugin) {
        if (has(plugin.getClass())) {
            Log.w(TAG, "Attempted to register plugin (" + plugin + ") but it was already registered with this engine.");
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
        // Only ActivityAware gets an attach call here; ServiceAware, BroadcastReceiverAware and
        // ContentProviderAware plugins get none, unlike Flutter's registry.
        if (plugin instanceof ActivityAware && activityPluginBinding != null) {
            ((ActivityAware) plugin).onAttachedToActivity(activityPluginBinding);
        }
    }

    public boolean has(@NonNull Class<? extends FlutterPlugin> pluginClass) {
        return plugins.containsKey(pluginClass);
    }

    @Nullable
    public FlutterPlugin get(@NonNull Class<? extends FlutterPlugin> pluginClass) {
        return plugins.get(pluginClass);
    }

    /** Before any plugin is added (FlutterActivity.onCreate). */
    public void attachToActivity(@NonNull Activity activity) {
        // Replaces the binding without detaching a previous activity or calling
        // onAttachedToActivity on plugins already added; Flutter's attachToActivity does both, so
        // here plugins added earlier never see the activity.
        activityPluginBinding = new FlutterEngineActivityPluginBinding(activity);
    }

    public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // With no activity attached this returns false silently, where Flutter also logs an error.
        return activityPluginBinding != null && activityPluginBinding.onActivityResult(requestCode, resultCode, data);
    }

    public void onNewIntent(@NonNull Intent intent) {
        if (activityPluginBinding != null) {
            activityPluginBinding.onNewIntent(intent);
        }
    }

    /** Detaches every plugin from the activity, then from the engine. */
    void destroy() {
        for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
            if (plugin instanceof ActivityAware && activityPluginBinding != null) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        activityPluginBinding = null;
        for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }

    /**
     * Public (the real one is private) so LanlaFen's reflective getDeclaredMethod(...).invoke works on the JVM:
     * ART does not check the class access of a public method, HotSpot does.
     */
    public static final class FlutterEngineActivityPluginBinding implements ActivityPluginBinding {
        private final Activity activity;
        private final Set<PluginRegistry.ActivityResultListener> onActivityResultListeners = new LinkedHashSet<>();
        private final Set<PluginRegistry.NewIntentListener> onNewIntentListeners = new LinkedHashSet<>();

        FlutterEngineActivityPluginBinding(@NonNull Activity activity) {
            this.activity = activity;
        }

        @Override
        @NonNull
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addActivityResultListener(@NonNull PluginRegistry.ActivityResultListener listener) {
            // Listeners can only be added in this stub, since nothing removes them; Flutter's
            // binding also offers removeActivityResultListener.
            onActivityResultListeners.add(listener);
        }

        @Override
        public void addOnNewIntentListener(@NonNull PluginRegistry.NewIntentListener listener) {
            onNewIntentListeners.add(listener);
        }

        boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            boolean consumed = false;
            for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(onActivityResultListeners)) {
                consumed = listener.onActivityResult(requestCode, resultCode, data) || consumed;
            }
            return consumed;
        }

        void onNewIntent(@NonNull Intent intent) {
            for (PluginRegistry.NewIntentListener listener : new ArrayList<>(onNewIntentListeners)) {
                listener.onNewIntent(intent);
            }
        }
    }
}
