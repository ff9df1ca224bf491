/*
 * Drives the hardware_channel_plugin method channel and the managers' pigeon APIs through a
 * Robolectric-started engine, checking what answers before initialize, after it, and after release
 * or engine detach. eachApi makes one call on each API, so a test can tell from its nulls whether
 * the managers have registered their handlers. direct calls onMethodCall with no channel in
 * between, to see replies that the engine path turns into not implemented. The system type,
 * context and managers are static state, read back through the static getters of
 * HardwareChannelPlugin and SystemType.
 */
package com.fenvetix.cashier.hardware.channel;

import static com.fenvetix.cashier.hardware.channel.HardwareChannel.pigeon;
import static org.junit.Assert.*;

import com.fenvetix.cashier.hardware.channel.devices.SystemBrand;
import com.fenvetix.cashier.hardware.channel.devices.SystemType;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterManager;
import com.fenvetix.cashier.hardware.channel.devices.tts.TtsManager;

import host.Launcher;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** hardware_channel_plugin: initialize, release and the built-in printer question, from the Dart side. */
@RunWith(RobolectricTestRunner.class)
public class HardwareChannelPluginTest {
    private static final String CHANNEL = "hardware_channel_plugin";

    /** One cheap call on each manager's pigeon API; null where no handler answered. */
    private static List<Object> eachApi(FlutterEngine engine) {
        // The printer health call takes an entry argument, passed as a Launcher.Typed value whose
        // first field is "u" and whose other fields are empty or null.
        Launcher.Typed entry = new Launcher.Typed(129, Arrays.asList("u", null, null, "", "", "", 1L, null));
        // The order is fixed: the tests read index 1 as scale health, 3 as printer health and 4 to
        // 6 as speaker, player and display.
        return Arrays.asList(
                pigeon(engine, Launcher.PLAIN, "SerialDeviceApi.getAllUsbDeviceList", ""),
                pigeon(engine, Launcher.PLAIN, "NativeElectronicScaleExecuteApi.health", "x"),
                pigeon(engine, Launcher.PLAIN, "NativeElectronicScaleDataSyncApi.writeTemplate", "m", "other", "127.0.0.1", 0L, "x"),
                pigeon(engine, Launcher.PLAIN, "NativePrinterExecuteApi.health", entry, "t"),
                pigeon(engine, Launcher.PLAIN, "NativeSpeakerApi.enable"),
                pigeon(engine, Launcher.PLAIN, "NativePlayerApi.initialize", 0L, "zh"),
                pigeon(engine, Launcher.PLAIN, "NativeDisplayApi.close", "x"));
    }

    @Test
    public void initializeBuildsTheManagersAndReleaseDropsThem() {
        FlutterEngine engine = HardwareChannel.start(null);
        // Before initialize no manager has set a handler, so every pigeon reply is null and
        // pigeon() passes that through as null.
        assertEquals(Arrays.asList(null, null, null, null, null, null, null), eachApi(engine));
        assertEquals(true, Launcher.call(engine, CHANNEL, "initialize", Map.of("systemType", "pda")));
        assertEquals(SystemType.PDA, SystemType.getCurrentSystemType());
        assertSame(RuntimeEnvironment.getApplication(), HardwareChannelPlugin.getContext());
        assertNotNull(HardwareChannelPlugin.getManager(TtsManager.class));
        List<Object> answers = eachApi(engine);
        assertEquals(Arrays.asList(), answers.get(0));
        // No scale is bound under "x", so scale health answers id "-1" with code -1 and the
        // offline message.
        assertEquals(Arrays.asList("-1", -1L, "设备离线"), answers.get(1));
        assertEquals(false, answers.get(2));
        assertEquals(Arrays.asList("", -1L, "打印机丢失！"), answers.get(3));
        // The speaker's enable answers false, while player initialize and display close both
        // answer code 0 with the success message.
        assertEquals(Arrays.asList(false, Arrays.asList(0L, "成功"), Arrays.asList(0L, "成功")), answers.subList(4, 7));
        // the cash box API answers [null] for a void call
        assertEquals(Arrays.asList((Object) null), Launcher.send(engine, Launcher.PLAIN,
                HardwareChannel.PIGEON + "NativeCashBoxApi.open", Arrays.asList("1")));
        // a method nobody handles is answered, as not implemented
        assertSame(Launcher.NOT_IMPLEMENTED, Launcher.call(engine, CHANNEL, "wait", null));

        // Release answers true and then clears both the managers and the stored context, as the
        // next two asserts check.
        assertEquals(true, Launcher.call(engine, CHANNEL, "release", null));
        assertNull(HardwareChannelPlugin.getManager(PrinterManager.class));
        assertNull(HardwareChannelPlugin.getContext());
    }

    @Test
    public void engineDetachReleasesOnlyTheManagersItsPluginBuilt() {
        // This engine's plugin builds the managers; the second engine below is started without a
        // system type.
        FlutterEngine engine = HardwareChannel.start("pda");
        HardwareChannel.start(null).destroy(); // a second engine's plugin built none
        // Destroying the second engine must leave the first plugin's managers in place.
        assertNotNull(HardwareChannelPlugin.getManager(PrinterManager.class));
        engine.destroy();
        assertNull(HardwareChannelPlugin.getManager(PrinterManager.class));
        // After destroy, the channel on the detached engine has no handler and answers not
        // implemented.
        assertSame(Launcher.NOT_IMPLEMENTED, Launcher.call(engine, CHANNEL, "release", null));
    }

    @Test
    public void withoutAnEngineInitializeAnswersFalse() {
        // A plugin never attached to an engine answers false, yet the system type is still set and
        // no manager is built.
        assertEquals(false, direct(new HardwareChannelPlugin(), "initialize", Map.of("systemType", "desktop")));
        assertEquals(SystemType.DESKTOP, SystemType.getCurrentSystemType());
        assertNull(HardwareChannelPlugin.getManager(PrinterManager.class));
    }

    @Test
    public void supportBuiltinPrinterFollowsBrandAndSystemType() {
        FlutterEngine engine = HardwareChannel.start(null);
        // answered by the printer manager only, so not before initialize: not implemented
        assertSame(Launcher.NOT_IMPLEMENTED, direct((HardwareChannelPlugin) engine.getPlugins().get(HardwareChannelPlugin.class),
                "supportBuiltinPrinter", null));
        // Brand "acme" with the desktop type: supportBuiltinPrinter answers false.
        ShadowBuild.setBrand("acme");
        Launcher.call(engine, CHANNEL, "initialize", Map.of("systemType", "desktop"));
        assertEquals(false, Launcher.call(engine, CHANNEL, "supportBuiltinPrinter", null));
        ShadowBuild.setBrand("Fenvetix");
        // Brand "Fenvetix" alone is not enough while the type is still desktop.
        assertEquals(false, Launcher.call(engine, CHANNEL, "supportBuiltinPrinter", null));
        Launcher.call(engine, CHANNEL, "initialize", Map.of("systemType", "Pda"));
        // Re-initializing with "Pda" under the same brand turns the answer true.
        assertEquals(true, Launcher.call(engine, CHANNEL, "supportBuiltinPrinter", null));
        ShadowBuild.setBrand("x");
        // With a brand of "x", the manufacturer "iMin" still decides the brand, giving IMIN.
        ShadowBuild.setManufacturer("iMin");
        assertEquals(SystemBrand.IMIN, SystemBrand.currentBrand());
        ShadowBuild.setBrand("SUNMI");
        assertEquals(SystemBrand.SUNMI, SystemBrand.currentBrand());
        ShadowBuild.setBrand("mtdp");
        // Brand "mtdp" with the type from "Pda" also answers true.
        assertEquals(true, Launcher.call(engine, CHANNEL, "supportBuiltinPrinter", null));
        ShadowBuild.setBrand("x");
        ShadowBuild.setManufacturer("x");
        assertEquals(SystemBrand.PUBLIC, SystemBrand.currentBrand());
        // Unknown brand and manufacturer fall back to PUBLIC, and an unknown type string falls
        // back to DESKTOP.
        assertEquals(SystemType.DESKTOP, SystemType.of("anything"));
    }

    /** Calls the plugin directly: answers what the plugin replied, or "no reply". */
    private static Object direct(HardwareChannelPlugin plugin, String method, Object arguments) {
        // A one-slot array lets the anonymous Result set the answer; the "no reply" default tells
        // a missing callback apart from a null success.
        Object[] reply = {"no reply"};
        plugin.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) { reply[0] = result; }
            // An error is recorded by its code alone.
            public void error(String code, String message, Object details) { reply[0] = code; }
            public void notImplemented() { reply[0] = Launcher.NOT_IMPLEMENTED; }
        });
        // Only a reply made before onMethodCall returns is seen here; a later reply would leave
        // "no reply".
        return reply[0];
    }
}
