/*
 * Exercises serial path listing, USB device listing, the serial connector and the attach/detach
 * notifications from the Dart side under Robolectric. The device helper builds UsbDevice objects
 * whose serial is always "SN1", which the listing checks read back. The connector test writes to a
 * pseudo-terminal from HardwareChannel.Pty directly rather than through the message channel.
 */
package com.fenvetix.cashier.hardware.channel.serial;

import static com.fenvetix.cashier.hardware.channel.HardwareChannel.pigeon;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.fenvetix.cashier.hardware.channel.HardwareChannel;

import host.Launcher;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** SerialDeviceApi and SerialDeviceListener from the Dart side. */
@RunWith(RobolectricTestRunner.class)
public class SerialManagerTest {

    /**
     * Builds a device with no configurations and manufacturer "acme". The reader stub returns
     * "SN1" for any package, and that value becomes item 3 of a listed entry.
     */
    static UsbDevice device(String name, int vendorId, int productId, String product) {
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "acme", product, "1.0",
                new UsbConfiguration[0], "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
    }

    @Test
    public void serialPathsAreTheNamedTtys() {
        FlutterEngine engine = HardwareChannel.start("desktop");
        // The reply is compared as a set, so its order and any duplicates do not matter.
        Set<Object> paths = new HashSet<>((List<?>) pigeon(engine, Launcher.PLAIN, "SerialDeviceApi.getAllSerialPathList", ""));
        Set<String> named = new HashSet<>();
        for (String name : new File("/dev").list()) {
            // Keeps names with a non-digit after "tty", such as ttyS0 or ttyUSB0. Drops a bare tty
            // and tty followed only by digits, such as tty0.
            if (name.matches("tty.*") && !name.matches("tty\\d*")) named.add(name);
        }
        assertEquals(named, paths);
        assertFalse(paths.contains("tty"));
        assertFalse(paths.contains("tty0"));
    }

    @Test
    public void serialConnectorWritesLongDataUntilReleased() throws Exception {
        try (HardwareChannel.Pty pty = new HardwareChannel.Pty()) {
            SerialDeviceConnector connector = new SerialDeviceConnector("/dev/" + pty.address(), 9600);
            // All 40000 bytes must reach the other end of the pty, so a write that stops part way
            // fails the length check.
            assertTrue(connector.write(new byte[40000]));
            assertEquals(40000, pty.read(3000).length);
            // After release, enable and write both report false rather than throwing.
            connector.release();
            assertFalse(connector.enable());
            assertFalse(connector.write(new byte[1]));
        }
    }

    @Test
    public void usbDevicesLeaveOutTheExcludedKinds() {
        FlutterEngine engine = HardwareChannel.start("desktop");
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice serial = device("/dev/bus/usb/001/003", 1027, 24577, "USB Serial");
        // All four devices are added with permission granted. Only the serial adapter is expected
        // back, so the keyboard, the 0x28E9/0x018A device and the unnamed 0x324F/0x00E1 device
        // must all be left out.
        shadowOf(usb).addOrUpdateUsbDevice(serial, true);
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", 1, 2, "USB Keyboard"), true);
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/005", 0x28E9, 0x018A, "Printer"), true);
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/006", 0x324F, 0x00E1, null), true);
        List<?> devices = (List<?>) pigeon(engine, Launcher.PLAIN, "SerialDeviceApi.getAllUsbDeviceList", "");
        assertEquals(1, devices.size());
        // Entry order is product name, vendor id, product id, serial, manufacturer, product, key,
        // path. The key joins vendor id, product id and device id with dashes, as in
        // 1027-24577-<id>.
        assertEquals(Arrays.asList("USB Serial", "1027", "24577", "SN1", "acme", "USB Serial",
                "1027-24577-" + serial.getDeviceId(), "/dev/bus/usb/001/003"), devices.get(0));
    }

    @Test
    public void attachAndDetachReachTheDartSide() {
        // Starting without a system type defers initialize to the explicit call below, so receiver
        // registration happens while the export-flag check is on.
        FlutterEngine engine = HardwareChannel.start(null);
        // as on Android 14: a receiver of the app's own broadcasts must say whether it is exported
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            assertEquals(true, Launcher.call(engine, "hardware_channel_plugin", "initialize", Map.of("systemType", "desktop")));
        } finally {
            // Cleared in finally so the stricter check cannot carry over into later tests in the
            // same JVM.
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        DartExecutor dart = engine.getDartExecutor();
        // Drops start-up messages, so index 0 and 1 are exactly the attach and detach
        // notifications.
        dart.clearPlatformSends();
        UsbDevice scale = device("/dev/bus/usb/001/007", 6790, 29987, "USB Scale");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, scale));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, scale));
        // Broadcasts are delivered on the main looper, so nothing reaches the Dart side until it
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        List<DartExecutor.Message> sent = dart.getPlatformSends();
        assertEquals(HardwareChannel.PIGEON + "SerialDeviceListener.onSerialDeviceAttached", sent.get(0).channel);
        assertEquals(HardwareChannel.PIGEON + "SerialDeviceListener.onSerialDeviceDetached", sent.get(1).channel);
        // The message decodes to the argument list, whose first item is the device entry.
        List<?> entry = (List<?>) ((List<?>) Launcher.PLAIN.decodeMessage(sent.get(0).message())).get(0);
        assertEquals("/dev/bus/usb/001/007", entry.get(7));
        assertEquals("6790-29987-" + scale.getDeviceId(), entry.get(6));
    }
}
