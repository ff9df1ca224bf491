// The start: runs MainActivity under Robolectric (the Android host stand-in) and plays the Dart side.
// Reads one JSON object a line from standard input:
//   {"channel": "...", "method": "...", "arguments": ...}   a method-channel call
//   {"channel": "...", "message": [...]}                    a pigeon call
//   {"host": {"brand": "SUNMI", "usb": [{"name", "vendorId", "productId", "serial", "class", "port"}], "telrinix": ["127.0.0.5"],
//             "alipay": {"barCode", "qrCode", "appId"}, "answer": {"resultCode", "extras"}, "cameras": [{"id", "facing", "orientation"}],
//             "frame": "<hex>", "nfc": {"id", "tech", "reply"}, "scale": {"weight", "unit", "status"}, "without": [[package, action...]]}}
//                                                           the device: Build.BRAND, USB devices (an interface of
//                                                           that class; "port": hex a serial port sends), Telrinix scales,
//                                                           the customer's Alipay code, the scanned one and the app id
//                                                           the Dart side answers the Ali printer, the answer of
//                                                           the next app started for a result, camera2 cameras, the UVC
//                                                           camera's NV21 picture, a card at the NFC reader (the Telpo
//                                                           reader's, or a tag the activity gets while the next call
//                                                           waits), a reading of the brand's built-in scale, vendor
//                                                           services taken off the device
// where a value may be {"$type": 129, "fields": [...]} (a pigeon data object: its type byte, then its field
// list, as Dart writes it) or {"$bytes": "1b40"} (hex, a byte[]); replies print bytes as hex.
// after installing the device stand-ins (Devices.installAll),
// sends it through the engine's Dart side, prints the reply ("none" when none comes in 20 s), what the Dart side
// received and what the device stand-ins recorded since the line before ("device <device> <record>", with
// "device app <component or action> <extras>" for each activity the app started).
package host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import com.alipay.iot.bpaas.api.BPaaSApi;
import com.fenvetix.cashier.pda.MainActivity;
import com.herohan.uvcapp.CameraHelper;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.reader.service.ReaderAIDL;
import com.sunmi.printerx.PrinterSdk;

import host.devices.ShadowCardIsoDep;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.time.Duration;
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
            // StandardMessageCodec throws IllegalArgumentException on a type byte it does not
            // know; here any byte of 128 or more is dropped and the value after it, the field
            // list, is read in its place, so 129 followed by the list [1, "a"] decodes to the list
            // [1, "a"].
            return (type & 0xff) >= 128 ? readValue(buffer) : super.readValueOfType(type, buffer);
        }

        @Override
        protected void writeValue(ByteArrayOutputStream stream, Object value) {
            // The base codec throws IllegalArgumentException for a value type it does not support;
            // a Typed goes out as the low byte of its type and then its fields as an ordinary
            // list, so {"$type": 129, "fields": [1]} is written as 129 followed by the list [1].
            if (value instanceof Typed) {
                stream.write(((Typed) value).type);
                writeValue(stream, ((Typed) value).fields);
            } else {
                super.writeValue(stream, value);
            }
        }
    };

    /** Runs on each turn while a call waits for its reply (the session plays the outside world there). */
    private static Runnable whileWaiting = () -> {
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

        /**
         * Unlike Android, which moves the bytes over USB and can answer a negative count on
         * failure, this records the buffer slice and always reports all length bytes transferred,
         * for the IN endpoint as well, whose buffer it leaves unfilled.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            sent.add(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {UsbWire.class, ShadowCardIsoDep.class})
    public static class Session {
        private final List<byte[]> played = new CopyOnWriteArrayList<>();
        private final Map<String, Integer> seen = new HashMap<>();
        private ActivityController<MainActivity> controller;
        /** The answer of the next activity started for a result; the tag the activity gets once dispatch is on. */
        private Intent answer;
        private int answerCode;
        private Intent tag;
        private long clock = System.currentTimeMillis();

        @Test
        public void run() throws Exception {
            Devices.installAll(RuntimeEnvironment.getApplication());
            // the bank apps that card pay starts
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
                    new ComponentName("com.abc.smartpos.bankpay", "com.abc.smartpos.bankpay.ui.MainActivity"));
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
                    new ComponentName("com.lkl.cloudpos.payment", "com.lkl.cloudpos.payment.activity.MainMenuActivity"));
            ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
            whileWaiting = this::waiting;
            controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
            MainActivity activity = controller.get();
            activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
            FlutterEngine engine = activity.getFlutterEngine();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                JSONObject request = new JSONObject(line);
                tick();
                if (request.has("host")) {
                    host(request.getJSONObject("host"));
                    continue;
                }
                String channel = request.getString("channel");
                if (tag != null) { // wait for this call's own dispatch, not an earlier one
                    ReflectionHelpers.setField(shadowOf(NfcAdapter.getDefaultAdapter(activity)), "enabledActivity", null);
                }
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
            JSONObject alipay = host.optJSONObject("alipay");
            if (alipay != null) {
                BPaaSApi.getInstance().barCode = alipay.optString("barCode", null);
                BPaaSApi.getInstance().qrCode = alipay.optString("qrCode", null);
                List<Object> appId = Collections.singletonList(alipay.optString("appId", null));
                controller.get().getFlutterEngine().getDartExecutor().getDartSide().setMessageHandler(
                        "dev.flutter.pigeon.hardware_channel_plugin.NativePrinterFlutterApi.getAliAbcpAppId",
                        (message, reply) -> reply.reply(PLAIN.encodeMessage(appId)));
            }
            JSONObject result = host.optJSONObject("answer");
            if (result != null) {
                while (shadowOf(controller.get()).getNextStartedActivityForResult() != null) {
                    // earlier starts stay unanswered
                }
                answerCode = result.getInt("resultCode");
                answer = new Intent();
                JSONObject extras = result.optJSONObject("extras");
                for (Iterator<String> keys = extras == null ? Collections.emptyIterator() : extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    answer.putExtra(key, extras.getString(key));
                }
            }
            JSONArray cameras = host.optJSONArray("cameras");
            for (int i = 0; cameras != null && i < cameras.length(); i++) {
                JSONObject c = cameras.getJSONObject(i);
                CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
                shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, c.optInt("facing"));
                shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, c.optInt("orientation"));
                shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE))
                        .addCamera(c.getString("id"), characteristics);
            }
            if (host.has("frame")) {
                CameraHelper.scene = HexFormat.of().parseHex(host.getString("frame"));
            }
            JSONObject nfc = host.optJSONObject("nfc");
            if (nfc != null) {
                ReaderAIDL.INSTANCE.cardPresent = true;
                ReaderAIDL.INSTANCE.cardReply = nfc.optString("reply");
                ShadowCardIsoDep.reply = HexFormat.of().parseHex(nfc.optString("reply"));
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
                shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
                int tech = TagTechnology.class.getField(nfc.optString("tech", "IsoDep")
                        .replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase()).getInt(null);
                tag = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(
                        HexFormat.of().parseHex(nfc.optString("id")), new int[]{tech}, new Bundle[]{new Bundle()}, 1));
            }
            JSONObject scale = host.optJSONObject("scale");
            if (scale != null) {
                if ("imin".equalsIgnoreCase(Build.BRAND)) {
                    Devices.iminScale.push(scale.getInt("weight"), scale.optInt("unit"), scale.getInt("status"));
                } else {
                    Devices.sunmiScale.push(scale.getInt("weight"), scale.optInt("unit"), scale.getInt("status"));
                }
            }
            JSONArray without = host.optJSONArray("without");
            for (int i = 0; without != null && i < without.length(); i++) {
                JSONArray service = without.getJSONArray(i);
                String[] actions = new String[service.length() - 1];
                for (int a = 0; a < actions.length; a++) {
                    actions[a] = service.getString(a + 1);
                }
                Devices.uninstall(RuntimeEnvironment.getApplication(), service.getString(0), actions);
            }
        }

        /** The device's clock runs with the wall clock: what is due by now runs. */
        private void tick() {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
        }

        /** While a call waits: time passes, the bank app answers what the app started for a result; the held tag reaches the activity. */
        private void waiting() {
            tick();
            ShadowActivity activity = shadowOf(controller.get());
            ShadowActivity.IntentForResult request = answer == null ? null : activity.getNextStartedActivityForResult();
            if (request != null) {
                activity.receiveResult(request.intent, answerCode, answer);
                answer = null;
            }
            if (tag != null && shadowOf(NfcAdapter.getDefaultAdapter(controller.get())).getEnabledActivity() != null) {
                Intent held = tag;
                tag = null;
                controller.newIntent(held);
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
            for (Intent intent; (intent = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
                System.out.println("device app " + (intent.getComponent() == null ? intent.getAction()
                        : intent.getComponent().flattenToShortString()) + " " + text(intent.getExtras()));
            }
            print("NFC card", ShadowCardIsoDep.commands);
            for (Object apdu : since("Telpo NFC card", ReaderAIDL.INSTANCE.commands)) {
                System.out.println("device NFC card " + text(apdu));
            }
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
            whileWaiting.run();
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
