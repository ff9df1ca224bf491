package com.fenvetix.cashier.hardware.channel.devices.printer;

import static com.fenvetix.cashier.hardware.channel.HardwareChannel.hex;
import static com.fenvetix.cashier.hardware.channel.HardwareChannel.pigeon;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.alipay.iot.bpaas.api.BPaaSApi;
import com.fenvetix.cashier.hardware.channel.HardwareChannel;
import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.pigeon.NativePrinterGenerated;
import com.fenvetix.cashier.hardware.channel.pigeon.NativePrinterGenerated.NativeApiResult;
import com.fenvetix.cashier.hardware.channel.pigeon.NativePrinterGenerated.PrinterChannelEntry;
import com.fenvetix.cashier.hardware.channel.pigeon.NativePrinterGenerated.TicketOriginRowContentEntry;
import com.sunmi.printerx.PrinterSdk;

import host.Devices;
import host.Launcher;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MessageCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** NativePrinterExecuteApi and the built-in printer probe from the Dart side, each printer kind on its stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterManagerTest.Wire.class)
public class PrinterManagerTest {
    static final MessageCodec<Object> CODEC = NativePrinterGenerated.NativePrinterExecuteApi.getCodec();

    /** The USB wire: every bulk transfer's bytes. */
    @Implements(UsbDeviceConnection.class)
    public static class Wire extends ShadowUsbDeviceConnection {
        static final List<byte[]> sent = new CopyOnWriteArrayList<>();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            sent.add(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
    }

    @Before
    public void setUp() {
        Wire.sent.clear();
    }

    static PrinterChannelEntry entry(String uuid, String nativeId, long protocol) {
        return new PrinterChannelEntry.Builder().setFlutterPrinterInfoUUId(uuid).setNativeDeviceId(nativeId)
                .setVendorId("").setProductId("").setPrintProtocol(protocol).build();
    }

    static TicketOriginRowContentEntry row(long type, String text) {
        return new TicketOriginRowContentEntry.Builder().setType(type).setText(text).build();
    }

    @SuppressWarnings("unchecked")
    static List<PrinterChannelEntry> bind(FlutterEngine engine, PrinterChannelEntry... entries) {
        return (List<PrinterChannelEntry>) pigeon(engine, CODEC, "NativePrinterExecuteApi.bindNativeDevice", Arrays.asList(entries), "t");
    }

    static List<Object> print(FlutterEngine engine, PrinterChannelEntry entry, Object data) {
        NativeApiResult r = (NativeApiResult) pigeon(engine, CODEC, data instanceof byte[]
                ? "NativePrinterExecuteApi.printRaw" : "NativePrinterExecuteApi.printRowList", entry, data, "t");
        return Arrays.asList(r.getCode(), r.getMessage());
    }

    static List<Object> health(FlutterEngine engine, PrinterChannelEntry entry) {
        NativeApiResult r = (NativeApiResult) pigeon(engine, CODEC, "NativePrinterExecuteApi.health", entry, "t");
        return Arrays.asList(r.getCode(), r.getMessage());
    }

    static FlutterEngine handset() {
        ShadowBuild.setBrand("acme");
        return HardwareChannel.start("pda");
    }

    @Test
    public void builtinProbeAnswersTheBrandsPrinter() {
        ShadowBuild.setBrand("acme");
        FlutterEngine engine = HardwareChannel.start("desktop");
        assertNull(Launcher.call(engine, "hardware_channel_plugin", "getAllBuiltinPrinter", null));
        ShadowBuild.setBrand("SUNMI");
        Map<?, ?> printer = (Map<?, ?>) Launcher.call(engine, "hardware_channel_plugin", "getAllBuiltinPrinter", null);
        assertEquals("商米内置打印机", printer.get("name"));
        assertEquals("builtin-printer", printer.get("deviceId"));
        assertTrue(((String) printer.get("deviceSn")).startsWith("builtin-printer-"));
    }

    @Test
    public void sunmiBindsPrintsAndReleases() {
        ShadowBuild.setBrand("SUNMI");
        FlutterEngine engine = HardwareChannel.start("desktop");
        PrinterChannelEntry sunmi = entry("u1", "builtin-printer", 99);
        List<PrinterChannelEntry> bound = bind(engine, sunmi, entry("u2", "other", 1));
        assertEquals(1, bound.size());
        assertEquals(Long.valueOf(1), bound.get(0).getBarcodeType());
        assertEquals(Long.valueOf(1), bound.get(0).getPrintProtocol());
        assertEquals(Arrays.asList(0L, "成功"), print(engine, sunmi, hex("1B 40")));
        assertArrayEquals(hex("1B 40"), PrinterSdk.escSent.get(0));
        assertEquals(Arrays.asList(0L, "打印机在线！"), health(engine, sunmi));
        assertEquals(Arrays.asList(2L, "机数据格式错误"), print(engine, sunmi, Arrays.asList(row(0, "hi"))));
        assertEquals(Arrays.asList(-1L, "未找到打印机"), print(engine, entry("u9", "x", 1), hex("1B 40")));
        assertEquals(Arrays.asList(-1L, "打印机丢失！"), health(engine, entry("u9", "x", 1)));
        assertEquals(true, Launcher.call(engine, "hardware_channel_plugin", "release", null));
        assertEquals(1, PrinterSdk.destroys);
    }

    @Test
    public void aliRowsReachBPaaSWithTheDartAppId() {
        FlutterEngine engine = handset();
        Devices.uninstall(RuntimeEnvironment.getApplication(), Devices.LKL, "lkl_cloudpos_mdx_service");
        engine.getDartExecutor().getDartSide().setMessageHandler(HardwareChannel.PIGEON + "NativePrinterFlutterApi.getAliAbcpAppId",
                (message, reply) -> reply.reply(CODEC.encodeMessage(Arrays.asList("app1"))));
        BPaaSApi.getInstance().printerId = 2;
        PrinterChannelEntry ali = entry("u1", "builtin-printer", 1);
        assertEquals(Long.valueOf(6), bind(engine, ali).get(0).getPrintProtocol());
        TicketOriginRowContentEntry text = new TicketOriginRowContentEntry.Builder().setType(0L).setText("hi").setBold(true).setAlign("center").build();
        TicketOriginRowContentEntry feed = new TicketOriginRowContentEntry.Builder().setType(100L).setFeedNum(3L).build();
        assertEquals(Arrays.asList(0L, "成功"), print(engine, ali, Arrays.asList(text, feed)));
        BPaaSApi.Call printed = null;
        for (BPaaSApi.Call call : BPaaSApi.getInstance().calls) {
            if (call.service.equals("init")) assertEquals("app1", call.appId);
            if ("printer".equals(call.params == null ? null : call.params.getString("operateType"))) printed = call;
        }
        assertEquals("2", printed.params.getString("target"));
        assertEquals("[{\"cmd\":\"addSelectPrintModes\",\"args\":[\"ON\",\"OFF\",\"OFF\",\"OFF\"]},{\"cmd\":\"addSelectJustification\",\"args\":[\"CENTER\"]},"
                + "{\"cmd\":\"addText\",\"args\":[\"hi\"]},{\"cmd\":\"addPrintAndFeedLines\",\"args\":[\"3\"]}]", printed.params.getString("cmds"));
        assertEquals(Arrays.asList(2L, "失败"), print(engine, ali, Arrays.asList(row(0, null))));
        assertEquals(Arrays.asList(2L, "机数据格式错误"), print(engine, ali, hex("1B 40")));
    }
}
