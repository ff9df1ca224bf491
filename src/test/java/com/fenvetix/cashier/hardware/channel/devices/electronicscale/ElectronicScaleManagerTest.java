package com.fenvetix.cashier.hardware.channel.devices.electronicscale;

import static com.fenvetix.cashier.hardware.channel.HardwareChannel.pigeon;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.fenvetix.cashier.hardware.channel.HardwareChannel;
import com.fenvetix.cashier.hardware.channel.serial.SerialManager;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import host.Devices;
import host.Launcher;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** NativeElectronicScaleExecuteApi from the Dart side; weights come back through NativeElectronicScaleCallback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ElectronicScaleManagerTest.SerialPaths.class)
public class ElectronicScaleManagerTest {
    static final String WEIGHT = HardwareChannel.PIGEON + "NativeElectronicScaleCallback.onWeightScaleChanged";

    /** The serial paths under /dev that the scale bind looks through: here a pty's own name (pts/N), no link made in /dev. */
    @Implements(SerialManager.class)
    public static class SerialPaths {
        static final List<String> paths = new ArrayList<>();

        @Implementation
        protected List<String> getAllSerialPathList(String roleArg) {
            return paths;
        }
    }

    @SuppressWarnings("unchecked")
    static List<Object> call(FlutterEngine engine, String method, Object... args) {
        return (List<Object>) pigeon(engine, Launcher.PLAIN, "NativeElectronicScaleExecuteApi." + method, args);
    }

    /** An ElectronicScaleChannelEntry as Dart writes it. */
    static Launcher.Typed entry(String id, String brand, String vendorId, String productId) {
        return new Launcher.Typed(128, Arrays.asList(id, brand, vendorId, productId));
    }

    /** The weights ([grams, stable]) that reached the Dart side within the time; stops at the first when one is wanted. */
    static List<List<?>> weights(FlutterEngine engine, long millis, boolean first) throws InterruptedException {
        DartExecutor dart = engine.getDartExecutor();
        List<List<?>> got = new ArrayList<>();
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !(first && !got.isEmpty()); ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (DartExecutor.Message m : new ArrayList<>(dart.getPlatformSends())) {
                if (m.channel.equals(WEIGHT)) got.add((List<?>) Launcher.PLAIN.decodeMessage(m.message()));
            }
            dart.clearPlatformSends();
            Thread.sleep(20);
        }
        return got;
    }

    static List<?> weight(FlutterEngine engine) throws InterruptedException {
        List<List<?>> got = weights(engine, 5000, true);
        return got.isEmpty() ? null : got.get(0);
    }

    @Test
    public void ttyScaleBindsStreamsZeroesAndFailsWithoutData() throws Exception {
        FlutterEngine engine = HardwareChannel.start("desktop");
        try (HardwareChannel.Pty pty = new HardwareChannel.Pty()) {
            String tty = pty.address();
            SerialPaths.paths.add(tty);
            Thread scale = new Thread(() -> {
                try {
                    while (!Thread.interrupted()) {
                        pty.write("S  1.250kg\r".getBytes(StandardCharsets.US_ASCII));
                        Thread.sleep(100);
                    }
                } catch (Exception ignored) {
                }
            });
            scale.start();
            assertEquals(Arrays.asList(tty, 0L, "绑定成功"), call(engine, "bindNativeDevice", entry(tty, "", null, null), ""));
            assertEquals(Arrays.asList(1250L, true), weight(engine));
            assertEquals(Arrays.asList("builtin-scale", 0L, "设备在线"), call(engine, "health", tty));
            pty.read(300);
            assertEquals(Arrays.asList("builtin-scale", 0L, "置零成功"), call(engine, "scaleZero", tty));
            assertEquals("9600", pty.speed());
            scale.interrupt();
            scale.join();
            assertEquals(Arrays.asList("", 0L, "解绑成功"), call(engine, "unbindNativeDevice", tty));
            long start = System.currentTimeMillis();
            assertEquals(Arrays.asList(tty, -1L, "绑定失败"), call(engine, "bindNativeDevice", entry(tty, "", null, null), ""));
            assertTrue(System.currentTimeMillis() - start >= 500);
        } finally {
            SerialPaths.paths.clear();
        }
    }

    static UsbDevice scaleDevice(String name) {
        UsbInterface itf = new UsbInterface(0, 0, "serial", 0xFF, 0, 0);
        itf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new Parcelable[]{itf});
        return new UsbDevice.Builder(name, 1027, 24577, 0, 0, 0, "acme", "USB Serial", "1.0",
                new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
    }

    @Test
    public void usbScaleStreamsEachBrandsFrames() throws Exception {
        FlutterEngine engine = HardwareChannel.start("desktop");
        UsbDevice device = scaleDevice("/dev/bus/usb/001/003");
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        UsbSerialProber.DevicePort port = UsbSerialProber.addPort(device.getDeviceName());
        String id = "1027-24577-" + device.getDeviceId();
        // brandId, the chunks as the scale sends them, the weight and stable flag the Dart side gets
        Object[][] brands = {
                {"", new String[]{"U  0.148kg"}, 148L, false},
                {"telrinix", new String[]{"xx\u0001S  1.2", "50kg\u0004yy"}, 1250L, true},
                {"rongta", new String[]{"xx\u0002S-0.250kg\r"}, -250L, true},
                {"cas", new String[]{"ST,+001.234KG,  , ,S,\r"}, 1234L, true},
                {"entoam", new String[]{"W,+001.500KG, , ,S\n"}, 1500L, true},
                {"wintec", new String[]{"W,-000.020KG, , ,U\n"}, -20L, false},
                {"qihua", new String[]{"=,+000.750KG,a,b,S\n"}, 750L, true},
                {"dahua", new String[]{"14", "8\r"}, 148L, false},
                {"dahua_b", new String[]{"14", "8\r"}, 1480L, false},
        };
        for (Object[] brand : brands) {
            // by device id first, then by vendor and product id
            Launcher.Typed entry = brand[0].equals("") ? entry(id, "", null, null) : entry("scale", (String) brand[0], "1027", "24577");
            assertEquals(Arrays.asList(entry.fields.get(0), 0L, "绑定成功"), call(engine, "bindNativeDevice", entry, ""));
            engine.getDartExecutor().clearPlatformSends();
            for (String chunk : (String[]) brand[1]) port.feed(chunk.getBytes(StandardCharsets.US_ASCII));
            assertEquals((String) brand[0], Arrays.asList(brand[2], brand[3]), weight(engine));
        }
        assertEquals(9600, port.baudRate);
        assertEquals(Arrays.asList("builtin-scale", 0L, "设备在线"), call(engine, "health", id));
        assertEquals(Arrays.asList("builtin-scale", 0L, "置零成功"), call(engine, "scaleZero", id));
        call(engine, "unbindNativeDevice", id);
        assertFalse(port.opened);
        // no such device
        assertEquals(Arrays.asList("scale", -1L, "绑定失败"), call(engine, "bindNativeDevice", entry("scale", "", "1", "2"), ""));
    }

    @Test
    public void noScaleAnswersOfflineAndUnbinds() {
        FlutterEngine engine = HardwareChannel.start("desktop");
        ShadowBuild.setBrand("public");
        assertNull(call(engine, "getBuiltinScale", "r"));
        assertEquals(Arrays.asList("-1", -1L, "设备离线"), call(engine, "health", "x"));
        assertEquals(Arrays.asList("-1", -1L, "置零失败"), call(engine, "scaleZero", "x"));
        assertEquals(Arrays.asList("", 0L, "解绑成功"), call(engine, "unbindNativeDevice", "x"));
        assertEquals(Arrays.asList("builtin-scale", -1L, "绑定失败"), call(engine, "bindNativeDevice", entry("builtin-scale", "", null, null), ""));
    }

    @Test
    public void sunmiBuiltinScaleThrottlesItsReadings() throws Exception {
        ShadowBuild.setBrand("SUNMI");
        FlutterEngine engine = HardwareChannel.start("desktop");
        assertEquals(Arrays.asList("builtin-scale", null, null, null), call(engine, "getBuiltinScale", "r"));
        assertEquals(Arrays.asList("builtin-scale", 0L, "绑定成功"), call(engine, "bindNativeDevice", entry("builtin-scale", "", null, null), ""));
        engine.getDartExecutor().clearPlatformSends();
        assertTrue(Devices.sunmiScale.push(1500, 0, 0x01));
        Devices.sunmiScale.push(1600, 0, 0x00);
        assertEquals(Arrays.asList(Arrays.asList(1500L, true)), weights(engine, 300, false));
        assertEquals(Arrays.asList("builtin-scale", 0L, "设备在线"), call(engine, "health", "builtin-scale"));
        assertEquals(Arrays.asList("builtin-scale", 0L, "置零成功"), call(engine, "scaleZero", "builtin-scale"));
        assertEquals(1, Devices.sunmiScale.zeros);
        call(engine, "unbindNativeDevice", "builtin-scale");
        assertNull(Devices.sunmiScale.callback);
    }

    @Test
    public void iminBuiltinScaleBindsStreamsAndZeroes() throws Exception {
        ShadowBuild.setBrand("imin");
        FlutterEngine engine = HardwareChannel.start("desktop");
        assertEquals(Arrays.asList("builtin-scale", 0L, "绑定成功"), call(engine, "bindNativeDevice", entry("builtin-scale", "", null, null), ""));
        engine.getDartExecutor().clearPlatformSends();
        assertTrue(Devices.iminScale.push(500, 0, 0x05));
        assertEquals(Arrays.asList(500L, true), weight(engine));
        assertEquals(Arrays.asList("builtin-scale", 0L, "置零成功"), call(engine, "scaleZero", "builtin-scale"));
        assertEquals(1, Devices.iminScale.zeros);
        // the service stays connected: a probe that gets no new connect callback finds it through the field
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.galvedex.e_scaleservice");
        assertEquals(Arrays.asList("builtin-scale", null, null, null), call(engine, "getBuiltinScale", "r"));
        call(engine, "unbindNativeDevice", "builtin-scale");
        assertEquals(1, Devices.iminScale.cancels);
    }

    @Test
    public void sunmiPriceGoesOutAsWeightUnitThenUnitPrice() throws Exception {
        List<Integer> got = new ArrayList<>();
        new com.sunmi.scalelibrary.ScaleResult() {
            public void getResult(int weight, int unit, boolean isStable) { }
            public void getStatus(boolean a, boolean b, boolean c, boolean d) { }
            public void getPrice(int weight, int unit, int unitPrice, String unitJe, String totalJe, boolean stable, boolean zero) {
                got.addAll(Arrays.asList(weight, unit, unitPrice));
            }
        }.getPrice(1500, 250, 1, "2.50", "3.75", 0x01); // as the service sends it: weight, unit price, unit
        assertEquals(Arrays.asList(1500, 1, 250), got);
    }
}
