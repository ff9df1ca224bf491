// Stand-in for usb-serial-for-android's prober: a driver only for USB devices a test gave a port (a fake serial device).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();
    private static final Map<String, DevicePort> PORTS = new ConcurrentHashMap<>();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** Registers a serial device behind the USB device of this name; returns its port. */
    public static DevicePort addPort(String deviceName) {
        DevicePort port = new DevicePort();
        PORTS.put(deviceName, port);
        return port;
    }

    public static void reset() {
        PORTS.clear();
    }

    public UsbSerialDriver probeDevice(UsbDevice device) {
        final DevicePort port = device == null ? null : PORTS.get(device.getDeviceName());
        if (port == null) return null;
        return () -> Collections.singletonList(port);
    }

    /** A port that returns the chunks a test queued, as the device sent them. */
    public static class DevicePort implements UsbSerialPort {
        private final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
        public volatile boolean opened;
        public volatile int baudRate;
        /** When set, open throws it. */
        public volatile IOException openFailure;

        public void feed(byte[] chunk) {
            incoming.add(chunk.clone());
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (openFailure != null) throw openFailure;
            opened = true;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
            this.baudRate = baudRate;
        }

        @Override
        public int read(byte[] dest, int timeoutMs) throws IOException {
            if (!opened) throw new IOException("port not open");
            byte[] chunk;
            try {
                chunk = incoming.poll(Math.max(timeoutMs, 1), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
            if (chunk == null) return 0;
            int n = Math.min(chunk.length, dest.length);
            System.arraycopy(chunk, 0, dest, 0, n);
            return n;
        }

        @Override
        public void close() {
            opened = false;
        }
    }
}
