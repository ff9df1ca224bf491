/*
 * Drives a weighing scale attached to a serial device node under /dev, at a fixed 9600 baud, and
 * plugs it into the loop-read scale base class. open() first releases any earlier state and makes
 * sure the node is readable and writable, using su to chmod it if needed. It then builds a
 * SerialDeviceConnector, checks that it is enabled, and only then runs the base open.
 * onceReadScale feeds raw bytes to the base loop and tears everything down on any read failure,
 * which makes healthyCheck fail afterwards. Identity checks compare the node name with the serial
 * manager's path list and with the channel entry's native device id.
 */
package com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.impl.usbserial;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.AbsElectronicScale;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.impl.AbsLoopReadElectronicScale;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeElectronicScaleGenerated;
import com.fenvetix.cashier.hardware.channel.serial.SerialDeviceConnector;
import com.fenvetix.cashier.hardware.channel.serial.SerialManager;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

public class SerialElectronicScale extends AbsLoopReadElectronicScale {
    private final int baudRate = 9600;

    /**
     * Null before the first successful open and after every release, so each method null-checks it
     * before touching the port.
     */
    @Nullable
    private SerialDeviceConnector serialDeviceConnector;

    /**
     * Bare node name: open() prefixes it with "/dev/", so a value such as ttyS1 opens /dev/ttyS1.
     */
    @NonNull
    private final String serialHd;

    public SerialElectronicScale(@NonNull String serialHd, @NonNull AbsElectronicScale.ElectronicScaleListener scaleStatusCallback) {
        super(scaleStatusCallback);
        this.serialHd = serialHd;
    }

    @Nullable
    private static SerialManager getSerialManager() {
        // May yield null, and isExist then reports the device as absent.
        return HardwareChannelPlugin.getManager(SerialManager.class);
    }

    /**
     * 无读写权限时尝试通过 su 修改设备文件权限
     */
    private boolean tryAuthPermission(final String devicePath) {
        File file = new File(devicePath);
        // Fast path: if the node is already readable and writable, su is never started.
        if (file.canRead() && file.canWrite()) return true;
        Process process = null;
        Handler handler = new Handler(Looper.getMainLooper());
        // Interrupts the calling thread after 100 ms, posted via the main looper, so a su that
        // never exits makes waitFor throw InterruptedException; the catch turns that into false.
        Runnable interrupt = Thread.currentThread()::interrupt;
        try {
            process = Runtime.getRuntime().exec("/system/bin/su");
            OutputStream command = process.getOutputStream();
            // Sends chmod 666 on the quoted absolute path and then exit on su's stdin, and closes
            // it so su sees end of input.
            command.write(
                    ("chmod 666 " + shellQuote(file.getAbsolutePath()) + "\nexit\n").getBytes()
            );
            command.close();
            handler.postDelayed(interrupt, 100L);
            // Success needs exit code 0 and the node to be readable and writable afterwards;
            // anything else is raised as SecurityException and reported as false by the catch.
            if (process.waitFor() != 0 || !file.canRead() || !file.canWrite()) throw new SecurityException();
        } catch (Exception e) {
            LogUtil.logE(LogTag, devicePath + "");
            return false;
        } finally {
            // The 100 ms interrupt must not reach later work on this thread, nor su outlive the try.
            handler.removeCallbacks(interrupt);
            Thread.interrupted();
            if (process != null) process.destroy();
        }
        return file.canRead() && file.canWrite();
    }

    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each embedded quote into the sequence close,
        // escaped quote, reopen. For example, a'b becomes 'a'\''b', so the shell passes it as a
        // single argument.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @NonNull
    @Override
    protected String deviceName() {
        return "";
    }

    @Override
    protected boolean healthyCheck() {
        // Healthy only while a connector exists, reports enabled, and the base heartbeat is still
        // running.
        return serialDeviceConnector != null && serialDeviceConnector.enable() && isHeartBeating();
    }

    @Override
    public boolean isEqual(NativeElectronicScaleGenerated.ElectronicScaleChannelEntry electronicScaleChannelEntry) {
        String compareKey = electronicScaleChannelEntry.getNativeDeviceId();
        // Exact, case-sensitive match of the entry's native device id against the node name.
        return compareKey.equals(this.serialHd);
    }

    @Override
    protected boolean isExist() {
        SerialManager manager = getSerialManager();
        if (manager != null) {
            List<String> deviceHdList = manager.getAllSerialPathList("");
            for (String hd : deviceHdList) {
                if (hd.equals(this.serialHd)) return true;
            }
        }
        return false;
    }

    @Nullable
    @Override
    protected byte[] onceReadScale() {
        if (serialDeviceConnector != null) {
            try {
                // Any exception while reading releases the connector and the base state and yields
                // null, so the next healthyCheck fails and the scale must be reopened.
                return serialDeviceConnector.read();
            } catch (Exception exception) {
                release();
                return null;
            }
        } else {
            release();
            return null;
        }
    }

    @Override
    protected final synchronized boolean open() {
        // Releasing first means a reopen never keeps the previous connector or base loop alive
        // next to the new one.
        this.release();
        try {
            String devicePath = "/dev/" + this.serialHd;

            // Without read/write access no connector is created and open reports false.
            if (this.tryAuthPermission(devicePath)) {
                this.serialDeviceConnector = new SerialDeviceConnector(devicePath, baudRate);
                // Short-circuit: the base open runs only when the connector check passed.
                return this.serialDeviceConnector.syncCheckEnableThenCloseWhenDisable() && super.open();
            }
        } catch (Exception e) {
            LogUtil.logI(LogTag, "串口称打开失败:" + e);
        }
        return false;
    }

    @Override
    protected void release() {
        // Base state is released before the connector, and the field is nulled so later null
        // checks treat the scale as closed.
        super.release();
        if (this.serialDeviceConnector != null)
            this.serialDeviceConnector.release();
        this.serialDeviceConnector = null;
    }


    /**
     * 除皮
     *
     * @return boolean
     */
    @Override
    protected boolean scaleTare() {
        if (serialDeviceConnector != null && serialDeviceConnector.enable()) {
            serialDeviceConnector.write(new byte[]{});
            LogUtil.logI(LogTag, "");
            return true;
        }
        return false;
    }

    /**
     * 清零
     *
     * @return boolean
     */
    @Override
    protected boolean scaleZero() {
        if (serialDeviceConnector != null && serialDeviceConnector.enable()) {
            serialDeviceConnector.write(new byte[]{});
            LogUtil.logI(LogTag, "");
            return true;
        }
        return false;
    }

    @Override
    protected int loopReadIntervalMs() {
        return 0;
    }
}
