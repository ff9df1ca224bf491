/*
 * Drives the printer API the way the Dart side does: each test starts a FlutterEngine with
 * HardwareChannel.start, sends pigeon messages built by the helpers below, and compares the reply
 * with what reached the device-side classes (PrinterSdk, UsbWire, BPaaSApi, the Devices records).
 * The brand or manufacturer set through ShadowBuild before start, and which services Devices still
 * has installed, decide what backs the "builtin-printer" id. Bind comes first in each flow: print
 * and health look the entry up among the bound printers. Much of this state is static, so tests
 * reset or set it before use.
 */
package com.fenvetix.cashier.hardware.channel.devices.printer;

import static com.fenvetix.cashier.hardware.channel.HardwareChannel.hex;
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

import com.alipay.iot.bpaas.api.BPaaSApi;
import com.fenvetix.cashier.hardware.channel.HardwareChannel;
import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.devices.printer.impl.builtin.handset.DraleroK9HandsetAidlPrinter;
import com.fenvetix.cashier.hardware.channel.pigeon.NativePrinterGenerated.PrinterChannelEntry;
import com.galvedex.printer.PrinterHelper;
import com.galvedex.printer.PrinterServiceBinder;
import com.sankuai.hardware.mthwsrvmgrsdk.HardwareServiceCenter;
import com.sunmi.printerx.PrinterSdk;

import host.Devices;
import host.Launcher;
import host.Launcher.UsbWire;

import io.flutter.embedding.engine.FlutterEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** NativePrinterExecuteApi and the built-in printer probe from the Dart side, each printer kind on its stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.UsbWire.class)
public class PrinterManagerTest {

    @Before
    public void setUp() {
        // UsbWire.sent is static; without this, writes from an earlier test would sit at index 0
        // and break the get(0) checks.
        UsbWire.sent.clear();
    }

    /** A PrinterChannelEntry as Dart writes it: uuid, deviceSn, usbPath, nativeDeviceId, vendorId, productId, printProtocol, barcodeType. */
    static Launcher.Typed entry(String uuid, String nativeId, long protocol) {
        // Type code 129 makes the codec decode the list as a PrinterChannelEntry; tests later set
        // fields by index, 1 for the serial and 4 and 5 for vendor and product, which start empty.
        return new Launcher.Typed(129, Arrays.asList(uuid, null, null, nativeId, "", "", protocol, null));
    }

    /** A TicketOriginRowContentEntry: type, text, align, bold, widthNum, heightNum, feedNum, imgWidth; the rest null. */
    static Launcher.Typed row(Object... fields) {
        // copyOf pads with nulls to eight fields, so row(0, "hi") is type 0, text "hi" and six
        // nulls; row(100, null, null, null, null, null, 3) puts 3 in feedNum.
        return new Launcher.Typed(130, Arrays.asList(Arrays.copyOf(fields, 8)));
    }

    @SuppressWarnings("unchecked")
    static List<List<Object>> bind(FlutterEngine engine, Launcher.Typed... entries) {
        // The reply is the list of bound entries, each a field list read by the same indexes as
        // entry, so get(6) is the protocol.
        return (List<List<Object>>) pigeon(engine, Launcher.PLAIN, "NativePrinterExecuteApi.bindNativeDevice", Arrays.asList(entries), "t");
    }

    static List<?> print(FlutterEngine engine, Launcher.Typed entry, Object data) {
        // A byte[] goes to printRaw and a row list to printRowList; items 1 and 2 of the reply are
        // the code and message the asserts compare.
        return ((List<?>) pigeon(engine, Launcher.PLAIN, data instanceof byte[]
                ? "NativePrinterExecuteApi.printRaw" : "NativePrinterExecuteApi.printRowList", entry, data, "t")).subList(1, 3);
    }

    static List<?> health(FlutterEngine engine, Launcher.Typed entry) {
        return ((List<?>) pigeon(engine, Launcher.PLAIN, "NativePrinterExecuteApi.health", entry, "t")).subList(1, 3);
    }

    /** The entry as the app's own object, for a call on the manager itself. */
    static PrinterChannelEntry object(Launcher.Typed entry) {
        // fromList is reached by reflection to get the app's own entry object for a direct call on
        // the manager.
        return ReflectionHelpers.callStaticMethod(PrinterChannelEntry.class, "fromList", ReflectionHelpers.ClassParameter.from(List.class, entry.fields));
    }

    static FlutterEngine handset() {
        // A brand the probe does not answer plus the "pda" form makes the built-in printer come
        // from the installed services, which tests narrow with Devices.uninstall.
        ShadowBuild.setBrand("acme");
        return HardwareChannel.start("pda");
    }

    @Test
    public void builtinProbeAnswersTheBrandsPrinter() {
        ShadowBuild.setBrand("acme");
        FlutterEngine engine = HardwareChannel.start("desktop");
        // The engine is started under "acme" and answers for the new brand on the next call, so
        // the brand is read at call time.
        assertNull(Launcher.call(engine, "hardware_channel_plugin", "getAllBuiltinPrinter", null));
        ShadowBuild.setBrand("SUNMI");
        Map<?, ?> printer = (Map<?, ?>) Launcher.call(engine, "hardware_channel_plugin", "getAllBuiltinPrinter", null);
        assertEquals("商米内置打印机", printer.get("name"));
        assertEquals("builtin-printer", printer.get("deviceId"));
        // Only the prefix is fixed; the rest of the serial is not checked.
        assertTrue(((String) printer.get("deviceSn")).startsWith("builtin-printer-"));
    }

    @Test
    public void sunmiBindsPrintsAndReleases() {
        ShadowBuild.setBrand("SUNMI");
        FlutterEngine engine = HardwareChannel.start("desktop");
        Launcher.Typed sunmi = entry("u1", "builtin-printer", 99);
        // The "other" entry matches no printer and is left out, so one entry comes back; protocol
        // 99 comes back as 1 at index 6.
        List<List<Object>> bound = bind(engine, sunmi, entry("u2", "other", 1));
        assertEquals(1, bound.size());
        assertEquals(1L, bound.get(0).get(7));
        assertEquals(1L, bound.get(0).get(6));
        assertEquals(Arrays.asList(0L, "成功"), print(engine, sunmi, hex("1B 40")));
        // The raw bytes reach the SDK unchanged, as the first ESC job.
        assertArrayEquals(hex("1B 40"), PrinterSdk.escSent.get(0));
        assertEquals(Arrays.asList(0L, "打印机在线！"), health(engine, sunmi));
        PrinterSdk.status = com.sunmi.printerx.enums.Status.OFFLINE;
        // With the SDK status OFFLINE, health returns code 2 with a different message.
        assertEquals(Arrays.asList(2L, "尝试恢复失败！"), health(engine, sunmi));
        // Rows sent to a printer bound for raw bytes are refused with code 2.
        assertEquals(Arrays.asList(2L, "机数据格式错误"), print(engine, sunmi, Arrays.asList(row(0, "hi"))));
        // An entry that was never bound gives code -1 for print and for health.
        assertEquals(Arrays.asList(-1L, "未找到打印机"), print(engine, entry("u9", "x", 1), hex("1B 40")));
        assertEquals(Arrays.asList(-1L, "打印机丢失！"), health(engine, entry("u9", "x", 1)));
        assertEquals(true, Launcher.call(engine, "hardware_channel_plugin", "release", null));
        // release destroys the SDK exactly once.
        assertEquals(1, PrinterSdk.destroys);
    }

    @Test
    public void aliRowsReachBPaaSWithTheDartAppId() {
        FlutterEngine engine = handset();
        Devices.uninstall(RuntimeEnvironment.getApplication(), Devices.LKL, "lkl_cloudpos_mdx_service");
        // The printer asks Dart for the app id over this message; the handler replies "app1",
        // which must reach every BPaaSApi init call.
        engine.getDartExecutor().getDartSide().setMessageHandler(HardwareChannel.PIGEON + "NativePrinterFlutterApi.getAliAbcpAppId",
                (message, reply) -> reply.reply(Launcher.PLAIN.encodeMessage(Arrays.asList("app1"))));
        // The BPaaSApi printer id comes back as the "target" param of the print call.
        BPaaSApi.getInstance().printerId = 2;
        Launcher.Typed ali = entry("u1", "builtin-printer", 1);
        assertEquals(6L, bind(engine, ali).get(0).get(6));
        Launcher.Typed text = row(0, "hi", "center", true);
        Launcher.Typed feed = row(100, null, null, null, null, null, 3);
        assertEquals(Arrays.asList(0L, "成功"), print(engine, ali, Arrays.asList(text, feed)));
        BPaaSApi.Call printed = null;
        for (BPaaSApi.Call call : BPaaSApi.getInstance().calls) {
            if (call.service.equals("init")) assertEquals("app1", call.appId);
            // Some recorded calls carry no params, hence the null guard before reading
            // operateType.
            if ("printer".equals(call.params == null ? null : call.params.getString("operateType"))) printed = call;
        }
        assertEquals("2", printed.params.getString("target"));
        // Traced: bold true gives the first mode ON, "center" gives CENTER, then the text, then
        // the feed row's feedNum 3 as addPrintAndFeedLines "3", in row order.
        assertEquals("[{\"cmd\":\"addSelectPrintModes\",\"args\":[\"ON\",\"OFF\",\"OFF\",\"OFF\"]},{\"cmd\":\"addSelectJustification\",\"args\":[\"CENTER\"]},"
                + "{\"cmd\":\"addText\",\"args\":[\"hi\"]},{\"cmd\":\"addPrintAndFeedLines\",\"args\":[\"3\"]}]", printed.params.getString("cmds"));
        // A text row with null text fails the job with code 2, and raw bytes are refused by this
        // row-based printer.
        assertEquals(Arrays.asList(2L, "失败"), print(engine, ali, Arrays.asList(row(0, null))));
        assertEquals(Arrays.asList(2L, "机数据格式错误"), print(engine, ali, hex("1B 40")));
    }

    static UsbDevice usbPrinter() {
        // Class 7 is the USB printer class; its two bulk endpoints are OUT 0x01 and IN 0x81, and a
        // class 3 interface comes first in the configuration, so the printer interface is not the
        // first one.
        UsbInterface printer = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printer.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new Parcelable[]{new UsbInterface(1, 0, "hid", 3, 0, 0), printer});
        // Vendor 1155, product 22304 and serial SN1 are the values the USB tests match on; the
        // path comes back as the bound usbPath.
        return new UsbDevice.Builder("/dev/bus/usb/001/009", 1155, 22304, 0, 0, 0, "acme", "POS58", "1.0",
                new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
    }

    @Test
    public void usbPrinterTakesRawBytesInChunksAndTheDrawerKick() {
        ShadowBuild.setBrand("SUNMI");
        FlutterEngine engine = HardwareChannel.start("desktop");
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The second argument grants permission for the device.
        shadowOf(usb).addOrUpdateUsbDevice(usbPrinter(), true);
        Launcher.Typed entry = entry("u1", "", 1);
        // Vendor and product go in as decimal strings.
        entry.fields.set(4, "1155");
        entry.fields.set(5, "22304");
        List<List<Object>> bound = bind(engine, entry);
        // The bound nativeDeviceId joins vendor and product with dashes, followed by 0; index 2
        // takes the device path.
        assertEquals("1155-22304-0", bound.get(0).get(3));
        assertEquals("/dev/bus/usb/001/009", bound.get(0).get(2));
        assertEquals(Arrays.asList(0L, "成功"), print(engine, entry, hex("1B 40")));
        assertArrayEquals(hex("1B 40"), UsbWire.sent.get(0));
        UsbWire.sent.clear();
        assertEquals(Arrays.asList(0L, "成功"), print(engine, entry, new byte[40000]));
        List<Integer> chunks = new ArrayList<>();
        for (byte[] chunk : UsbWire.sent) chunks.add(chunk.length);
        // 40000 bytes go out in 16384-byte writes: 16384 + 16384 = 32768, leaving 7232 for the
        // last one.
        assertEquals(Arrays.asList(16384, 16384, 7232), chunks);
        assertEquals(Arrays.asList(0L, "打印机在线！"), health(engine, entry));
        assertEquals(Arrays.asList(2L, "机数据格式错误"), print(engine, entry, Arrays.asList(row(0, "hi"))));
        // the cash box reaches the bound USB printer as a drawer kick
        pigeon(engine, Launcher.PLAIN, "NativeCashBoxApi.open", "1");
        // Only the last write is checked, since the cash box call is the latest traffic on the
        // wire.
        assertArrayEquals(hex("1B 70 00 3C FF"), UsbWire.sent.get(UsbWire.sent.size() - 1));
        // on the main thread the built-in printer is never probed: only the USB entry comes back
        PrinterChannelEntry port = object(entry);
        // This call runs on the test thread, which Robolectric treats as the main thread.
        List<PrinterChannelEntry> onMain = HardwareChannelPlugin.getManager(PrinterManager.class)
                .bindNativeDevice(new ArrayList<>(Arrays.asList(object(entry("u2", "builtin-printer", 1)), port)), "t");
        assertEquals(Arrays.asList(port), onMain);
    }

    @Test
    public void usbDevicesMatchBySerialElseByVendorAndProduct() {
        FlutterEngine engine = HardwareChannel.start("desktop");
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(usbPrinter(), true);
        Launcher.Typed bySerial = entry("u1", "", 1);
        bySerial.fields.set(1, "SN1");
        bySerial.fields.set(4, "9");
        // The serial SN1 matches even though vendor "9" does not, so a serial match wins over
        // vendor and product.
        assertEquals(1, bind(engine, bySerial).size());
        Launcher.Typed otherProduct = entry("u2", "", 1);
        otherProduct.fields.set(1, "");
        otherProduct.fields.set(4, "1155");
        otherProduct.fields.set(5, "1");
        // Empty serial, matching vendor, wrong product: no device matches and nothing is bound.
        assertEquals(0, bind(engine, otherProduct).size());
        // the earlier binding is gone
        assertEquals(Arrays.asList(-1L, "未找到打印机"), print(engine, bySerial, hex("1B 40")));
    }

    @Test
    public void protocolCodeChoosesTheSunmiCommand() {
        ShadowBuild.setBrand("SUNMI");
        FlutterEngine engine = HardwareChannel.start("desktop");
        Launcher.Typed tscl = entry("u1", "builtin-printer", 2);
        // Protocol 2 is kept as sent and its bytes go to the SDK's tspl list.
        assertEquals(2L, bind(engine, tscl).get(0).get(6));
        assertEquals(Arrays.asList(0L, "成功"), print(engine, tscl, hex("0D 0A")));
        assertArrayEquals(hex("0D 0A"), PrinterSdk.tsplSent.get(0));
        Launcher.Typed cpcl = entry("u1", "builtin-printer", 3);
        bind(engine, cpcl);
        // Protocol 3 fails with code 2, and nothing goes out as ESC either.
        assertEquals(Arrays.asList(2L, "失败"), print(engine, cpcl, hex("0D 0A")));
        assertEquals(0, PrinterSdk.escSent.size());
    }

    @Test
    public void iminPrintsThroughItsDeviceService() {
        // This printer is chosen by manufacturer, not brand.
        ShadowBuild.setManufacturer("iMin");
        FlutterEngine engine = HardwareChannel.start("desktop");
        Launcher.Typed imin = entry("u1", "builtin-printer", 1);
        bind(engine, imin);
        assertEquals(Arrays.asList(0L, "成功"), print(engine, imin, hex("1B 40")));
        assertArrayEquals(hex("1B 40"), Devices.iminPrinter.printed.get(0));
        // A print result of 0 from the device service is reported as code 2.
        Devices.iminPrinter.printResult = 0;
        assertEquals(Arrays.asList(2L, "失败"), print(engine, imin, hex("1B 40")));
        // the service went away before the job: the job binds it again
        Devices.iminPrinter.printResult = 1;
        ReflectionHelpers.setStaticField(com.galvedex.printer.PrinterHelper.class, "service", null);
        assertEquals(Arrays.asList(0L, "成功"), print(engine, imin, hex("1B 40")));
    }

    @Test
    public void meituanPrintsThroughItsHardwareService() {
        ShadowBuild.setBrand("mtdp");
        FlutterEngine engine = HardwareChannel.start("desktop");
        Launcher.Typed meituan = entry("u1", "builtin-printer", 1);
        // Index 7 of the bound entry comes back as 3 for this printer.
        assertEquals(3L, bind(engine, meituan).get(0).get(7));
        assertEquals(Arrays.asList(0L, "成功"), print(engine, meituan, hex("1B 40")));
        assertArrayEquals(hex("1B 40"), Devices.meituan.printed.get(0));
        // Any failure code set on the hardware service fails the job with code 2.
        Devices.meituan.failureCode = 5;
        assertEquals(Arrays.asList(2L, "失败"), print(engine, meituan, hex("1B 40")));
        // unbinding releases the service; the next print binds it again
        Devices.meituan.failureCode = null;
        HardwareServiceCenter.getInstance().unbind();
        assertFalse(HardwareServiceCenter.getInstance().isReady());
        // Once unbound, a direct print on the service returns -1 instead of printing.
        assertEquals(-1, HardwareServiceCenter.getInstance().print(hex("1B 40"), null));
        assertEquals(Arrays.asList(0L, "成功"), print(engine, meituan, hex("1B 40")));
        // Four attempts were made above; the device record holds three entries.
        assertEquals(3, Devices.meituan.printed.size());
    }

    @Test
    public void iminConnectAloneRegistersTheAppOnceBound() {
        // Installs every device service so the connect below has a service to reach.
        Devices.installAll(RuntimeEnvironment.getApplication());
        // a process where bind never ran
        ReflectionHelpers.setField(PrinterHelper.getInstance(), "context", null);
        ReflectionHelpers.setField(PrinterServiceBinder.getInstance(), "bound", false);
        PrinterHelper.getInstance().connect(RuntimeEnvironment.getApplication());
        // Runs the work connect posted to the main looper, where the bind and the client
        // registration happen.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one client, the app's package, proves the app is registered once.
        assertEquals(Arrays.asList(RuntimeEnvironment.getApplication().getPackageName()), Devices.iminPrinter.clients);
    }

    @Test
    public void lklRowsGoAsTextItemsThenBitmaps() {
        FlutterEngine engine = handset();
        Launcher.Typed lkl = entry("u1", "builtin-printer", 1);
        // The bound protocol comes back as 6 for this printer.
        assertEquals(6L, bind(engine, lkl).get(0).get(6));
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 200 by 10 PNG is Base64-encoded with DEFAULT flags to serve as the image row's text.
        android.graphics.Bitmap.createBitmap(200, 10, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        String image = android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.DEFAULT);
        assertEquals(Arrays.asList(0L, "成功"), print(engine, lkl, Arrays.asList(row(0, "a"), row(0, "b"), row(3, "q"), row(1, image))));
        List<Object[]> calls = Devices.lkl.calls;
        assertEquals("printItems", calls.get(0)[0]);
        // The two text rows are grouped into one printItems call before any bitmap.
        assertEquals(2, ((List<?>) calls.get(0)[1]).size());
        // The type 3 row "q" is printed as a 300 by 300 bitmap; the image row keeps its decoded
        // 200 by 10 size.
        assertEquals(Arrays.asList("printBitmap", 42, 300, 300), Arrays.asList(calls.get(1)).subList(0, 4));
        assertEquals(Arrays.asList("printBitmap", 92, 200, 10), Arrays.asList(calls.get(2)).subList(0, 4));
        Devices.lkl.dead = true;
        // A dead service fails the job with code 2.
        assertEquals(Arrays.asList(2L, "失败"), print(engine, lkl, Arrays.asList(row(0, "a"))));
    }

    @Test
    public void abcRowsGoAsFormattedItems() {
        FlutterEngine engine = handset();
        Devices.uninstall(RuntimeEnvironment.getApplication(), Devices.LKL, "lkl_cloudpos_mdx_service");
        Launcher.Typed abc = entry("u1", "builtin-printer", 1);
        bind(engine, abc);
        Launcher.Typed text = row(0, "hi", "right", null, 3);
        Launcher.Typed feed = row(100, null, null, null, null, null, 2);
        assertEquals(Arrays.asList(0L, "成功"), print(engine, abc, Arrays.asList(text, row(3, "q"), feed)));
        List<Object[]> calls = Devices.abc.calls;
        android.os.Bundle font = (android.os.Bundle) calls.get(0)[1];
        // Traced: widthNum 3 gives font 2, and "right" gives align 2; the text is passed as the
        // third call argument.
        assertEquals(Arrays.asList("addText", 2, 2, "hi"), Arrays.asList(calls.get(0)[0], font.getInt("font"), font.getInt("align"), calls.get(0)[2]));
        android.os.Bundle qr = (android.os.Bundle) calls.get(1)[1];
        // The type 3 row becomes a QR code with offset 112 and expected height 160.
        assertEquals(Arrays.asList("addQrCode", 112, 160), Arrays.asList(calls.get(1)[0], qr.getInt("offset"), qr.getInt("expectedHeight")));
        assertEquals(Arrays.asList("feedLine", 2), Arrays.asList(calls.get(2)));
        // startPrint is issued only after all rows have been added.
        assertEquals("startPrint", calls.get(3)[0]);
        Devices.abc.errorCode = 7;
        // An error code from the service fails the job with code 2.
        assertEquals(Arrays.asList(2L, "失败"), print(engine, abc, Arrays.asList(feed)));
        // a printer that never answers fails the job after 10 s
        Devices.abc.silent = true;
        assertEquals(Arrays.asList(2L, "失败"), print(engine, abc, Arrays.asList(feed)));
    }

    @Test
    public void draleroK9RowsGoAsPrinterParams() throws Exception {
        FlutterEngine engine = handset();
        Devices.uninstall(RuntimeEnvironment.getApplication(), Devices.LKL, "lkl_cloudpos_mdx_service");
        Devices.uninstall(RuntimeEnvironment.getApplication(), Devices.ABC, "com.alleno.device_service");
        Launcher.Typed k9 = entry("u1", "builtin-printer", 1);
        bind(engine, k9);
        Launcher.Typed text = row(0, "hi", null, null, 2);
        assertEquals(Arrays.asList(0L, "成功"), print(engine, k9, Arrays.asList(text)));
        Object params = Devices.draleroK9.printed.get(0).get(0);
        // fontSize is read by reflection; widthNum 2 must give 40.
        java.lang.reflect.Field fontSize = params.getClass().getDeclaredField("fontSize");
        fontSize.setAccessible(true);
        assertEquals(40, fontSize.getInt(params));
        // the parcel round trip keeps every field
        android.os.Parcel first = android.os.Parcel.obtain();
        ((Parcelable) params).writeToParcel(first, 0);
        // Rewinds the parcel so the constructor reads from the start; marshall then compares both
        // parcels byte for byte.
        first.setDataPosition(0);
        android.os.Parcel second = android.os.Parcel.obtain();
        new com.dralero.smartpos.aidl.printer.PrinterParams(first).writeToParcel(second, 0);
        assertArrayEquals(first.marshall(), second.marshall());
        // For this service a print result of 1 means failure, the opposite of the case above.
        Devices.draleroK9.printResult = 1;
        assertEquals(Arrays.asList(2L, "失败"), print(engine, k9, Arrays.asList(text)));
    }

    @Test
    public void draleroQ7TakesRawBytes() {
        FlutterEngine engine = handset();
        // With these three services removed, the built-in printer falls to the one that takes raw
        // bytes.
        Devices.uninstall(RuntimeEnvironment.getApplication(), Devices.LKL, "lkl_cloudpos_mdx_service");
        Devices.uninstall(RuntimeEnvironment.getApplication(), Devices.ABC, "com.alleno.device_service");
        Devices.uninstall(RuntimeEnvironment.getApplication(), Devices.DRALERO_K9, "com.dralero.smartpos.service.MANAGER_SERVICE");
        Launcher.Typed q7 = entry("u1", "builtin-printer", 1);
        bind(engine, q7);
        assertEquals(Arrays.asList(0L, "成功"), print(engine, q7, hex("1B 40")));
        assertArrayEquals(hex("1B 40"), Devices.draleroQ7.printed.get(0));
        // A dead service fails the raw job with code 2.
        Devices.draleroQ7.dead = true;
        assertEquals(Arrays.asList(2L, "失败"), print(engine, q7, hex("1B 40")));
    }

    @Test
    public void aJobQueuedAsTheWorkerEndsIsPrinted() throws Exception {
        List<byte[]> printed = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Every hook succeeds and startPrint records each job, so only the queue timing decides
        // how many jobs print.
        AbsPrinter<byte[]> printer = new AbsPrinter<byte[]>(PrinterConnectType.USB, PrinterProtocol.ESC) {
            protected boolean preprocess(byte[] data) { return true; }
            protected boolean startPrint(byte[] data) { return printed.add(data); }
            protected String deviceName() { return ""; }
            protected boolean healthyCheck() { return true; }
            public boolean isEqual(PrinterChannelEntry entry) { return false; }
            protected boolean isExist() { return true; }
            public void openCashBox(String tag) { }
        };
        // the second job comes as the worker, its queue empty, logs its end
        ShadowLog.stream = new java.io.PrintStream(java.io.OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("传输完成") && printed.size() == 1) printer.enqueue(hex("02"), "t");
            }
        };
        printer.enqueue(hex("01"), "t");
        // Polls up to 100 times 20 ms, two seconds in all, for the second job.
        for (int i = 0; i < 100 && printed.size() < 2; i++) Thread.sleep(20);
        // Restores the log stream so later tests do not run this hook.
        ShadowLog.stream = null;
        assertEquals(2, printed.size());
    }

    @Test
    public void k9BindAfterTheWaitIsUnbound() {
        Devices.installAll(RuntimeEnvironment.getApplication());
        // on the main thread the bind runs only after the 500 ms wait
        assertNull(DraleroK9HandsetAidlPrinter.syncGetPrinter(RuntimeEnvironment.getApplication()));
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs its due work, no service connection remains bound.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void connectTagsParse() {
        // The lowercase tag "serial" maps to SERIAL.
        assertEquals(PrinterConnectType.SERIAL, PrinterConnectType.of("serial"));
    }
}
