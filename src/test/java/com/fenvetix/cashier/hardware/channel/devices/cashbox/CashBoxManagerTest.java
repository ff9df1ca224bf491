package com.fenvetix.cashier.hardware.channel.devices.cashbox;

import static com.fenvetix.cashier.hardware.channel.HardwareChannel.hex;
import static com.fenvetix.cashier.hardware.channel.HardwareChannel.pigeon;
import static org.junit.Assert.*;

import com.fenvetix.cashier.hardware.channel.HardwareChannel;
import com.sunmi.printerx.PrinterSdk;

import host.Launcher;
import host.devices.ShadowCashBox;
import iminbox.IminDrawer;
import meituanbox.MeiTuanDrawer;

import io.flutter.embedding.engine.FlutterEngine;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** NativeCashBoxApi from the Dart side: every drawer kind opens; a drawer on a serial port gets the kick. */
@RunWith(RobolectricTestRunner.class)
public class CashBoxManagerTest {

    @Test
    public void openReachesEveryDrawer() {
        FlutterEngine engine = HardwareChannel.start("desktop");
        // The singleton is cleared so the next assert shows that open is what creates it.
        MeiTuanDrawer.instance = null;
        assertNull(pigeon(engine, Launcher.PLAIN, "NativeCashBoxApi.open", "1"));
        // One open call reaches each drawer kind exactly once.
        assertEquals(1, IminDrawer.opens);
        assertEquals(1, ShadowCashBox.nativeOpens);
        assertEquals(1, PrinterSdk.drawerOpens);
        Object meituan = MeiTuanDrawer.instance;
        pigeon(engine, Launcher.PLAIN, "NativeCashBoxApi.open", "1");
        // A second open reuses the same MeiTuan drawer object instead of building a new one.
        assertSame(meituan, MeiTuanDrawer.instance);
        assertEquals(2, ShadowCashBox.nativeOpens);
    }

    @Test
    public void meituanDrawerPathFollowsTheCashBoxApiProperty() {
        FlutterEngine engine = HardwareChannel.start("desktop");
        ShadowSystemProperties.override("ro.cashbox.api", "mtdevnode");
        // With "mtdevnode" the MeiTuan drawer takes the native call.
        pigeon(engine, Launcher.PLAIN, "NativeCashBoxApi.open", "1");
        assertEquals(1, ShadowCashBox.nativeOpens);
        // the GPIO node path runs a shell instead of the native call
        ShadowSystemProperties.override("ro.cashbox.api", "mtsysnode");
        pigeon(engine, Launcher.PLAIN, "NativeCashBoxApi.open", "1");
        assertEquals(1, ShadowCashBox.nativeOpens);
        // Two open calls still gave two Imin opens, so the property changes only the MeiTuan path.
        assertEquals(2, IminDrawer.opens);
    }

    @Test
    public void meituanCashBoxLoadsWithoutItsNativeLibrary() throws Exception {
        // a plain class loader: no shadow stands in for the library "CashBoxJNI"
        try (URLClassLoader plain = new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL()}, null)) {
            // Loading and constructing the class with a null parent loader, outside Robolectric's
            // shadows, must not throw.
            Class.forName("com.sankuai.mtcashboxsdk.CashBox", true, plain).getConstructor().newInstance();
        }
    }

    @Test
    public void openBySerialKicksTheDrawerAt2400Baud() throws Exception {
        FlutterEngine engine = HardwareChannel.start("desktop");
        try (HardwareChannel.Pty pty = new HardwareChannel.Pty()) {
            // The port is named without its /dev/ prefix, and the void call answers null.
            assertNull(pigeon(engine, Launcher.PLAIN, "NativeCashBoxApi.openBySerial", pty.address(), "x"));
            assertArrayEquals(hex("1B 70 00 3C FF"), pty.read(3000));
            // stty reads the port after the call, showing it was left at 2400 baud.
            assertEquals("2400", pty.speed());
        }
        // no such port: nothing is written, the call still answers
        assertNull(pigeon(engine, Launcher.PLAIN, "NativeCashBoxApi.openBySerial", "ttyNONE", "x"));
    }
}
