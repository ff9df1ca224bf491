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
import com.fenvetix.cashier.hardware.channel.pigeon.NativeElectronicScaleGenerated.ElectronicScaleChannelEntry;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeElectronicScaleGenerated.NativeApiResult;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeElectronicScaleGenerated.NativeElectronicScaleExecuteApi;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import host.Devices;
import host.Launcher;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** NativeElectronicScaleExecuteApi from the Dart side; weights come back through NativeElectronicScaleCallback. */
@RunWith(RobolectricTestRunner.class)
public class ElectronicScaleManagerTest {
    static final String WEIGHT = HardwareChannel.PIGEON + "NativeElectronicScaleCallback.onWeightScaleChanged";

    static List<Object> call(FlutterEngine engine, String method, Object... args) {
        Object r = pigeon(engine, NativeElectronicScaleExecuteApi.getCodec(), "NativeElectronicScaleExecuteApi." + method, args);
        return r == null ? null : r instanceof NativeApiResult ? ((NativeApiResult) r).toList() : ((ElectronicScaleChannelEntry) r).toList();
    }

    static ElectronicScaleChannelEntry entry(String id, String brand, String vendorId, String productId) {
        return new ElectronicScaleChannelEntry.Builder().setNativeDeviceId(id).setBrandId(brand)
                .setUsbVendorId(vendorId).setUsbProductId(productId).build();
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
        Path link = Paths.get("/dev/ttyVSCALE");
        try (HardwareChannel.Pty pty = new HardwareChannel.Pty()) {
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, Paths.get("/dev", pty.address()));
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
            assertTrue(((List<?>) pigeon(engine, Launcher.PLAIN, "SerialDeviceApi.getAllSerialPathList", "")).contains("ttyVSCALE"));
            assertEquals(Arrays.asList("ttyVSCALE", 0L, "绑定成功"), call(engine, "bindNativeDevice", entry("ttyVSCALE", "", null, null), ""));
            assertEquals(Arrays.asList(1250L, true), weight(engine));
            assertEquals(Arrays.asList("builtin-scale", 0L, "设备在线"), call(engine, "health", "ttyVSCALE"));
            pty.read(300);
            assertEquals(Arrays.asList("builtin-scale", 0L, "置零成功"), call(engine, "scaleZero", "ttyVSCALE"));
            assertEquals("9600", pty.speed());
            scale.interrupt();
            scale.join();
            assertEquals(Arrays.asList("", 0L, "解绑成功"), call(engine, "unbindNativeDevice", "ttyVSCALE"));
            long start = System.currentTimeMillis();
            assertEquals(Arrays.asList("ttyVSCALE", -1L, "绑定失败"), call(engine, "bindNativeDevice", entry("ttyVSCALE", "", null, null), ""));
            assertTrue(System.currentTimeMillis() - start >= 500);
        } finally {
            Files.deleteIfExists(link);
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
            ElectronicScaleChannelEntry entry = brand[0].equals("") ? entry(id, "", null, null) : entry("scale", (String) brand[0], "1027", "24577");
            assertEquals(Arrays.asList(entry.getNativeDeviceId(), 0L, "绑定成功"), call(engine, "bindNativeDevice", entry, ""));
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
}
