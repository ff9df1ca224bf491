// The start: runs MainActivity under Robolectric (the Android host stand-in) and plays the Dart side.
// Reads one JSON object a line from standard input:
//   {"channel": "...", "method": "...", "arguments": ...}   a method-channel call
//   {"channel": "...", "message": [...]}                    a pigeon call
// where a value may be {"$type": 129, "fields": [...]} (a pigeon data object: its type byte, then its field
// list, as Dart writes it) or {"$bytes": "1b40"} (hex, a byte[]); replies print bytes as hex.
// after installing the device stand-ins (Devices.installAll),
// sends it through the engine's Dart side, prints the reply and what the Dart side received.
package host;

import android.content.Intent;
import android.os.Looper;

import com.fenvetix.cashier.pda.MainActivity;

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

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Devices.installAll(RuntimeEnvironment.getApplication());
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
                String channel = request.getString("channel");
                Object reply;
                try {
                    reply = request.has("method")
                            ? call(engine, channel, request.getString("method"), fromJson(request.opt("arguments")))
                            : send(engine, PLAIN, channel, fromJson(request.get("message")));
                } catch (FlutterException e) {
                    reply = "error " + e.code + ": " + e.getMessage();
                }
                System.out.println("reply " + (reply == NOT_IMPLEMENTED ? reply : toJson(reply)));
                for (DartExecutor.Message sent : engine.getDartExecutor().getPlatformSends()) {
                    System.out.println("received " + sent.channel + " " + toJson(decode(sent.message())));
                }
                engine.getDartExecutor().clearPlatformSends();
            }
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
