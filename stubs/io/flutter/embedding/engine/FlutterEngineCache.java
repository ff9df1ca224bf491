// Stand-in for the Flutter embedding class (the real one needs libflutter.so and is not on Maven Central).
package io.flutter.embedding.engine;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.HashMap;
import java.util.Map;

public class FlutterEngineCache {
    private static final FlutterEngineCache instance = new FlutterEngineCache();

    private final Map<String, FlutterEngine> cachedEngines = new HashMap<>();

    @NonNull
    public static FlutterEngineCache getInstance() {
        return instance;
    }

    FlutterEngineCache() {}

    public synchronized boolean contains(@NonNull String engineId) {
        return cachedEngines.containsKey(engineId);
    }

    @Nullable
    public synchronized FlutterEngine get(@NonNull String engineId) {
        return cachedEngines.get(engineId);
    }

    public synchronized void put(@NonNull String engineId, @Nullable FlutterEngine engine) {
        if (engine != null) {
            cachedEngines.put(engineId, engine);
        } else {
            cachedEngines.remove(engineId);
        }
    }

    public void remove(@NonNull String engineId) {
        put(engineId, null);
    }

    public synchronized void clear() {
        cachedEngines.clear();
    }
}
