package com.fenvetix.cashier.hardware.channel;

import android.content.Intent;

import com.fenvetix.cashier.pda.MainActivity;

import host.Devices;
import host.Launcher;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MessageCodec;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The hardware channel's tests' Dart side: the app started as the program does, calls on its channels, a pseudo-terminal. */
public final class HardwareChannel {
    public static final String PIGEON = "dev.flutter.pigeon.hardware_channel_plugin.";

    private HardwareChannel() {
    }

    /** Installs the device stand-ins, starts MainActivity and, with a system type, initializes the plugin. */
    public static FlutterEngine start(String systemType) {
        Devices.installAll(RuntimeEnvironment.getApplication());
        FlutterEngine engine = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get().getFlutterEngine();
        if (systemType != null && !Boolean.TRUE.equals(Launcher.call(engine, "hardware_channel_plugin", "initialize",
                Map.of("systemType", systemType)))) {
            throw new AssertionError("initialize failed");
        }
        return engine;
    }

    /** A pigeon host call ("Api.method"): the result, null when no handler answers; a thrown error as FlutterException. */
    public static Object pigeon(FlutterEngine engine, MessageCodec<Object> codec, String method, Object... args) {
        List<?> reply = (List<?>) Launcher.send(engine, codec, PIGEON + method, Arrays.asList(args));
        if (reply != null && reply.size() == 3) {
            throw new FlutterException((String) reply.get(0), (String) reply.get(1), reply.get(2));
        }
        return reply == null ? null : reply.get(0);
    }

    /** A pseudo-terminal: python3 holds the master, echoes what reaches it and writes what write() gives; address() is the slave's name under /dev. */
    public static final class Pty implements AutoCloseable {
        private final Process process;
        private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        private final String path;

        public Pty() throws IOException, InterruptedException {
            process = new ProcessBuilder("python3", "-c", "import os,pty,sys,threading\nm,s=pty.openpty()\nprint(os.ttyname(s),flush=True)\n"
                    + "threading.Thread(target=lambda:[os.write(m,bytes.fromhex(l)) for l in sys.stdin],daemon=True).start()\n"
                    + "while 1:print(os.read(m,4096).hex(),flush=True)").start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            path = out.readLine();
            Thread reader = new Thread(() -> out.lines().forEach(lines::add));
            reader.setDaemon(true);
            reader.start();
        }

        public String address() {
            return path.substring("/dev/".length());
        }

        /** The bytes that reached the master within the timeout. */
        public byte[] read(long millis) throws InterruptedException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            long end = System.currentTimeMillis() + millis;
            for (String line; (line = lines.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
                bytes.writeBytes(HexFormat.of().parseHex(line));
                end = Math.min(end, System.currentTimeMillis() + 200);
            }
            return bytes.toByteArray();
        }

        /** Sends bytes from the master's side, as a device on the port would. */
        public void write(byte[] bytes) throws IOException {
            process.getOutputStream().write((HexFormat.of().formatHex(bytes) + "\n").getBytes());
            process.getOutputStream().flush();
        }

        /** The speed that the port was last set to. */
        public String speed() throws IOException {
            return new String(new ProcessBuilder("stty", "-F", path, "speed").start().getInputStream().readAllBytes()).trim();
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    public static byte[] hex(String hex) {
        return HexFormat.of().parseHex(hex.replace(" ", ""));
    }
}
