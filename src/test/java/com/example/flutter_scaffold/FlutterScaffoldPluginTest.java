/*
 * Drives the "flutter_scaffold" method channel of a started MainActivity's Flutter engine through
 * Launcher.call, as the Dart side would, checking app and device info replies, navigation to
 * native activities and that logger lines are sent back to Dart on the same channel.
 */
package com.example.flutter_scaffold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import app.device.Logger;

import com.fenvetix.cashier.pda.MainActivity;

import host.Launcher;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlutterScaffoldPluginTest {
    private FlutterEngine engine;

    @Before
    public void setUp() {
        // A fresh activity and engine are set up before every test.
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
    }

    /**
     * Sends one method call on the plugin's channel and returns the reply, or
     * Launcher.NOT_IMPLEMENTED when no handler answers.
     */
    private Object call(String method, Object arguments) {
        return Launcher.call(engine, "flutter_scaffold", method, arguments);
    }

    @Test
    public void appAndDeviceInfo() {
        // The platform version comes back as a string, not a number.
        assertEquals("" + Build.VERSION.SDK_INT, call("getPlatformVersion", null));
        assertEquals("com.fenvetix.cashier.pda", call("getAppBundleId", null));
        assertEquals("Cashier", call("getAppName", null));
        assertEquals("1.0.0", call("getAppVersion", null));
        assertEquals("1", call("getAppVersionCode", null));
        assertEquals(Build.BRAND, call("getDeviceBrand", null));
        assertEquals(Build.MODEL, call("getDeviceModel", null));
        Map<?, ?> disk = (Map<?, ?>) call("getDiskInfo", null);
        assertTrue(disk.get("systemTotal") instanceof Long && disk.get("systemFree") instanceof Long);
        // Only the count of entries is checked, since the values depend on the host.
        assertEquals(5, ((Map<?, ?>) call("getMemoryInfo", null)).size());
        assertEquals(false, call("cameraEnable", null));
        assertSame(Launcher.NOT_IMPLEMENTED, call("foo", null));
    }

    @Test
    public void navigateStartsNativeActivityWithStringExtras() {
        Map<String, Object> args = new HashMap<>();
        args.put("type", "NATIVE");
        args.put("path", Activity.class.getName());
        // Argument values become string extras: the Integer 1 arrives as "1".
        args.put("arguments", Collections.singletonMap("k", 1));
        assertEquals(true, call("navigate", args));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("1", started.getStringExtra("k"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // An unknown class or an argument that is not a map answers false; WEB answers true but
        // starts nothing, as the null next activity shows.
        args.put("path", "no.such.Activity");
        assertEquals(false, call("navigate", args));
        assertEquals(false, call("navigate", "NATIVE"));
        assertEquals(true, call("navigate", Collections.singletonMap("type", "WEB")));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // An unknown type falls back to NATIVE.
        assertEquals(NavigateType.NATIVE, NavigateType.Companion.fromType("x"));
    }

    @Test
    public void loggerLinesReachTheDartSide() {
        DartExecutor dart = engine.getDartExecutor();
        // Earlier sends are cleared so the log message is at index 0.
        dart.clearPlatformSends();
        Logger.log(LogLevel.e, "t", "m");
        // The send is posted to the main looper and only happens once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        DartExecutor.Message sent = dart.getPlatformSends().get(0);
        // Decoded with the standard method codec into method "log" and a map of level, tag and
        // message.
        MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(sent.message());
        assertEquals("flutter_scaffold", sent.channel);
        assertEquals("log", call.method);
        Map<String, String> expected = new HashMap<>();
        expected.put("level", "e");
        expected.put("tag", "t");
        expected.put("message", "m");
        assertEquals(expected, call.arguments);
    }
}
