// The start: runs MainActivity under Robolectric (the Android host stand-in) and plays the Dart side.
// Reads one JSON object a line from standard input:
//   {"channel": "...", "method": "...", "arguments": ...}   a method-channel call
//   {"channel": "...", "message": [...]}                    a pigeon call
//   {"host": {"brand": "SUNMI", "usb": [{"name", "vendorId", "productId", "serial", "class", "port"}], "telrinix": ["127.0.0.5"]}}
//                                                           the device: Build.BRAND, USB devices (an interface of
//                                                           that class; "port": hex a serial port sends), Telrinix scales
// where a value may be {"$type": 129, "fields": [...]} (a pigeon data object: its type byte, then its field
// list, as Dart writes it) or {"$bytes": "1b40"} (hex, a byte[]); replies print bytes as hex.
// after installing the device stand-ins (Devices.installAll),
// sends it through the engine's Dart side, prints the reply ("none" when none comes in 20 s), what the Dart side
// received and what the device stand-ins recorded since the line before ("device <device> <record>").
package host;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import com.alipay.iot.bpaas.api.BPaaSApi;
import com.fenvetix.cashier.pda.MainActivity;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.sunmi.printerx.PrinterSdk;

import host.devices.ShadowCashBox;
import host.devices.ShadowTelrinixSDK;
import iminbox.IminDrawer;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.common.StandardMethodCodec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

public final class Launcher {
    /** What a method call answers when the platform side has no implementation. */
    public static final Object NOT_IMPLEMENTED = new Object() {
        @Override
        public String toString() {
            return "notImplemented";
        }
    };

    /** A pigeon data object as Dart writes it: its type byte (128 and up), then the list of its fields. */
    public static final class Typed {
        public final int type;
        public final List<Object> fields;

        public Typed(int type, List<Object> fields) {
            this.type = type;
            this.fields = fields;
        }
    }

    /** Reads pigeon custom types (>= 128) as the plain list of their fields; writes a Typed as its type byte and fields. */
    public static final StandardMessageCodec PLAIN = new StandardMessageCodec() {
        @Override
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
            return (type & 0xff) >= 128 ? readValue(buffer) : super.readValueOfType(type, buffer);
        }

        @Override
        protected void writeValue(ByteArrayOutputStream stream, Object value) {
            if (value instanceof Typed) {
                stream.write(((Typed) value).type);
                writeValue(stream, ((Typed) value).fields);
            } else {
                super.writeValue(stream, value);
            }
        }
    };

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The USB wire: every bulk transfer's bytes. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbWire extends ShadowUsbDeviceConnection {
        public static final List<byte[]> sent = new CopyOnWriteArrayList<>();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            sent.add(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = UsbWire.class)
    public static class Session {
        private final List<byte[]> played = new CopyOnWriteArrayList<>();
        private final Map<String, Integer> seen = new HashMap<>();

        @Test
        public void run() throws Exception {
            Devices.installAll(RuntimeEnvironment.getApplication());
            ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
            activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
            FlutterEngine engine = activity.getFlutterEngine();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                JSONObject request = new JSONObject(line);
                if (request.has("host")) {
                    host(request.getJSONObject("host"));
                    continue;
                }
                String channel = request.getString("channel");
                Object reply;
                try {
                    reply = request.has("method")
                            ? call(engine, channel, request.getString("method"), fromJson(request.opt("arguments")))
                            : send(engine, PLAIN, channel, fromJson(request.get("message")));
                } catch (FlutterException e) {
                    reply = "error " + e.code + ": " + e.getMessage();
                } catch (AssertionError noReply) {
                    reply = "none";
                }
                System.out.println("reply " + (reply == NOT_IMPLEMENTED ? reply : toJson(reply)));
                for (DartExecutor.Message sent : engine.getDartExecutor().getPlatformSends()) {
                    System.out.println("received " + sent.channel + " " + toJson(decode(sent.message())));
                }
                engine.getDartExecutor().clearPlatformSends();
                devices();
            }
        }

        private void host(JSONObject host) throws Exception {
            if (host.has("brand")) {
                ShadowBuild.setBrand(host.getString("brand"));
            }
            JSONArray usb = host.optJSONArray("usb");
            for (int i = 0; usb != null && i < usb.length(); i++) {
                JSONObject d = usb.getJSONObject(i);
                UsbInterface itf = new UsbInterface(0, 0, "", d.getInt("class"), 0, 0);
                itf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
                UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
                configuration.setInterfaces(new Parcelable[]{itf});
                String serial = d.optString("serial");
                UsbDevice device = new UsbDevice.Builder(d.getString("name"), d.getInt("vendorId"), d.getInt("productId"), 0, 0, 0,
                        "", "", "1", new UsbConfiguration[]{configuration}, serial, false, false, false, false, false).build(
                        new IUsbSerialReader.Stub() {
                            @Override
                            public String getSerial(String packageName) {
                                return serial;
                            }
                        });
                shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                        .addOrUpdateUsbDevice(device, true);
                if (d.has("port")) {
                    UsbSerialProber.addPort(device.getDeviceName()).feed(HexFormat.of().parseHex(d.getString("port")));
                }
            }
            JSONArray telrinix = host.optJSONArray("telrinix");
            for (int i = 0; telrinix != null && i < telrinix.length(); i++) {
                ShadowTelrinixSDK.addScale(telrinix.getString(i), 0, 0);
            }
        }

        /** Prints what the device stand-ins recorded since the last look. */
        private void devices() {
            print("iMin printer", Devices.iminPrinter.printed);
            print("Meituan printer", Devices.meituan.printed);
            print("Dralero Q7 printer", Devices.draleroQ7.printed);
            print("Dralero K9 printer", Devices.draleroK9.printed);
            print("LKL printer", Devices.lkl.calls);
            print("ABC printer", Devices.abc.calls);
            print("BPaaS", BPaaSApi.getInstance().calls);
            print("Sunmi printer", PrinterSdk.escSent);
            print("Sunmi printer TSPL", PrinterSdk.tsplSent);
            print("USB", UsbWire.sent);
            print("iMin drawer", Collections.nCopies(IminDrawer.opens, "open"));
            print("Meituan drawer", Collections.nCopies(ShadowCashBox.nativeOpens, "open"));
            print("Sunmi drawer", Collections.nCopies(PrinterSdk.drawerOpens, "open"));
            print("audio player", played);
            for (Object task : since("Telrinix", ShadowTelrinixSDK.tasks)) {
                Object[] t = (Object[]) task; // {address, tasktype, intparam1, intparam2 (0: data to the scale), ...}
                System.out.println("device Telrinix " + t[0] + " "
                        + (t[3].equals(0) ? text(ShadowTelrinixSDK.scales.get(t[0]).data) : "read"));
            }
        }

        private void print(String device, List<?> records) {
            for (Object record : since(device, records)) {
                System.out.println("device " + device + " " + text(record));
            }
        }

        private List<?> since(String device, List<?> records) {
            List<?> now = new ArrayList<>(records);
            int from = seen.getOrDefault(device, 0);
            seen.put(device, now.size());
            return now.subList(from, now.size());
        }
    }

    /** A record as text: bytes as hex, lists and arrays by element, objects without their own toString by field. */
    private static String text(Object value) {
        try {
            if (value instanceof byte[]) {
                return HexFormat.of().formatHex((byte[]) value);
            }
            if (value instanceof Object[]) {
                return text(Arrays.asList((Object[]) value));
            }
            if (value instanceof List) {
                StringJoiner items = new StringJoiner(" ");
                ((List<?>) value).forEach(v -> items.add(text(v)));
                return items.toString();
            }
            if (value instanceof Bitmap) {
                return "bitmap " + ((Bitmap) value).getWidth() + "x" + ((Bitmap) value).getHeight();
            }
            if (value instanceof Bundle) {
                ((Bundle) value).size(); // unparcels, so toString shows the entries
            }
            if (value == null || value.getClass().getMethod("toString").getDeclaringClass() != Object.class) {
                return String.valueOf(value);
            }
            StringJoiner fields = new StringJoiner(", ", value.getClass().getSimpleName() + "{", "}");
            for (Field f : value.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    fields.add(f.getName() + "=" + text(f.get(value)));
                }
            }
            return fields.toString();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method channel from the Dart side; answers the result, or NOT_IMPLEMENTED; throws FlutterException on error. */
    public static Object call(FlutterEngine engine, String channel, String method, Object arguments) {
        AtomicReference<Object[]> out = new AtomicReference<>();
        new MethodChannel(engine.getDartExecutor().getDartSide(), channel).invokeMethod(method, arguments,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        out.set(new Object[]{result});
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        out.set(new Object[]{null, code, message});
                    }

                    @Override
                    public void notImplemented() {
                        out.set(new Object[]{NOT_IMPLEMENTED});
                    }
                });
        Object[] reply = await(out);
        if (reply.length == 3) {
            throw new FlutterException((String) reply[1], (String) reply[2], null);
        }
        return reply[0];
    }

    /** Sends a pigeon message from the Dart side and answers the reply. */
    public static Object send(FlutterEngine engine, MessageCodec<Object> codec, String channel, Object message) {
        AtomicReference<Object[]> out = new AtomicReference<>();
        new BasicMessageChannel<>(engine.getDartExecutor().getDartSide(), channel, codec)
                .send(message, reply -> out.set(new Object[]{reply}));
        return await(out)[0];
    }

    private static Object[] await(AtomicReference<Object[]> out) {
        long end = System.currentTimeMillis() + 20000;
        while (out.get() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no reply");
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (out.get() == null) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return out.get();
    }

    private static Object decode(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        try {
            io.flutter.plugin.common.MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(message);
            Map<String, Object> map = new HashMap<>();
            map.put("method", call.method);
            map.put("arguments", call.arguments);
            return map;
        } catch (RuntimeException notACall) {
            message.position(0);
            return PLAIN.decodeMessage(message);
        }
    }

    /** JSON for printing: byte arrays as hex strings, at any depth. */
    private static Object toJson(Object value) {
        if (value instanceof byte[]) {
            return HexFormat.of().formatHex((byte[]) value);
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            ((List<?>) value).forEach(v -> array.put(toJson(v)));
            return array;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            ((Map<?, ?>) value).forEach((k, v) -> {
                try {
                    object.put(String.valueOf(k), toJson(v));
                } catch (org.json.JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            });
            return object;
        }
        return JSONObject.wrap(value);
    }

    @SuppressWarnings("unchecked")
    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            if (object.has("$type")) {
                return new Typed(object.getInt("$type"), (List<Object>) fromJson(object.getJSONArray("fields")));
            }
            if (object.has("$bytes")) {
                return HexFormat.of().parseHex(object.getString("$bytes"));
            }
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
