/*
 * Checks MainActivity's start-up: the flavor argument added to the Dart entrypoint arguments, the
 * brand passed to FeatureFlags, the plugins on the engine, and the engine cached as "main_engine".
 * The second test shows that a global layout restarts input on the FlutterView only while that
 * cache entry exists. The cache and the recorded views are static, so both are reset around the
 * tests.
 */
package com.fenvetix.cashier.pda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.device.FeatureFlags;

import alipay.FaceRecognitionPlugin;

import com.example.flutter_scaffold.FlutterScaffoldPlugin;
import com.example.hardware_camera_base.CameraPlugin;
import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;

import lanlafen.LanlaFen;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingImm.class)
public class MainActivityTest {

    /** Records the views whose input is restarted. */
    @Implements(InputMethodManager.class)
    public static class RecordingImm extends ShadowInputMethodManager {
        /**
         * Static because Robolectric, not the test, creates the shadow. The list outlives each
         * test and must be cleared before use.
         */
        static final List<View> restarted = new ArrayList<>();

        @Implementation
        @Override
        protected void restartInput(View view) {
            restarted.add(view);
        }
    }

    @After
    public void tearDown() {
        // The cache is process-wide, so without this the next test would still find this engine
        // under "main_engine".
        FlutterEngineCache.getInstance().clear();
    }

    @Test
    public void startAddsFlavorArgumentRegistersPluginsAndCachesEngineAtFirstLayout() {
        Intent intent = new Intent().putStringArrayListExtra("dart_entrypoint_args", new ArrayList<>(Arrays.asList("a")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();

        // The given argument "a" is kept and the flavor argument is appended after it.
        assertEquals(Arrays.asList("a", "productFlavor=official"), engine.getDartExecutor().getEntrypointArgs());
        assertEquals(Build.BRAND, ReflectionHelpers.getStaticField(FeatureFlags.class, "brand"));
        for (Class<? extends FlutterPlugin> plugin : Arrays.asList(FlutterScaffoldPlugin.class, HardwareChannelPlugin.class,
                CameraPlugin.class, FaceRecognitionPlugin.class, LanlaFen.class)) {
            assertTrue(plugin.getName(), engine.getPlugins().has(plugin));
        }
        assertSame(engine, FlutterEngineCache.getInstance().get("main_engine")); // cached at the first layout
    }

    @Test
    public void closedKeyboardRestartsInputOnlyOnceTheEngineIsCached() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterView view = (FlutterView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        FlutterEngine engine = FlutterEngineCache.getInstance().get("main_engine");
        // setup already cached the engine, so removing it starts the check from the uncached
        // state.
        FlutterEngineCache.getInstance().clear();
        RecordingImm.restarted.clear();

        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(RecordingImm.restarted.isEmpty());
        FlutterEngineCache.getInstance().put("main_engine", engine);
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        // Each of the two layouts after the engine returns restarts input once on the same view.
        assertEquals(Arrays.asList(view, view), RecordingImm.restarted);
    }
}
