// Stand-in for the Flutter embedding class (the real one needs libflutter.so and is not on Maven Central).
package io.flutter.embedding.engine;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide engine map by id; put stores a null engine, where Flutter's cache removes the
 * entry.
 */
public class FlutterEngineCache {
    private static final FlutterEngineCache instance = new FlutterEngineCache();

    private final Map<String, FlutterEngine> cachedEngines = new HashMap<>();

    @NonNull
    public static FlutterEngineCache getInstance() {
        return instance;
    }

    FlutterEngineCache() {}

    @Nullable
    public synchronized FlutterEngine get(@NonNull String engineId) {
        return cachedEngines.get(engineId);
    }

    public synchronized void put(@NonNull String engineId, @NonNull FlutterEngine engine) {
        cachedEngines.put(engineId, engine);
    }

    public synchronized void clear() {
        cachedEngines.clear();
    }
}
