/*
 * Wraps one serial port, opened in the constructor from a device path and baud rate, and offers
 * reading, chunked writing, a timed liveness probe and release. If opening fails, the port stays
 * null. In that state enable() reports false, read returns null, write returns false and the probe
 * returns false. release() closes the port and nulls it, so every later call sees the same
 * disabled state.
 */
package com.fenvetix.cashier.hardware.channel.serial;

import android.serialport.SerialPort;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 串口连接器
 *
 */
public class SerialDeviceConnector {

    private final String LogTag = UsbDeviceConnector.class.getSimpleName();

    /**
     * Null when opening failed or after release(); each method checks it before touching the
     * streams.
     */
    @Nullable
    private SerialPort serialPort = null;


    /**
     * @param path     串口设备的路径
     * @param baudrate 当前串口的波特率
     */
    public SerialDeviceConnector(String path, int baudrate) {

        try {
            serialPort = new SerialPort(new File(path), baudrate);
        } catch (IOException e) {
            LogUtil.logE(LogTag, "创建失败：" + e);
        }
    }

    public boolean enable() {
        return serialPort != null;
    }

    @Nullable
    public byte[] read() throws Exception {

        if (serialPort == null) {
            return null;
        }
        try {
            byte[] buffer = new byte[128];
            // One read call takes whatever the stream delivers at once, up to 128 bytes, and
            // copies it into an array of exactly that length.
            int len = serialPort.getInputStream().read(buffer);
            byte[] redBuffer = new byte[len];
            System.arraycopy(buffer, 0, redBuffer, 0, len);
            return redBuffer;
        } catch (Exception e) {
            LogUtil.logE(LogTag, "读取串口称异常：" + e);
            throw e;
        }
    }

    public void release() {

        if (serialPort != null) {
            serialPort.tryClose();
            serialPort = null;
        }
    }

    public boolean syncCheckEnableThenCloseWhenDisable() {

        // A helper thread does the blocking read while this thread waits at most 500 ms on the
        // queue; an IOException offers nothing to the queue, so it also ends as a timeout.
        LinkedBlockingQueue<Boolean> queue = new LinkedBlockingQueue<>();
        if (serialPort != null) {
            new Thread(() -> {
                byte[] buffer = new byte[128];
                try {
                    int len = serialPort.getInputStream().read(buffer);
                    queue.offer(len > 0);
                } catch (IOException ioException) {
                }
            }).start();

            try {
                Boolean result = queue.poll(500, TimeUnit.MILLISECONDS);
                if (result == null || !result) {
                    // Thrown here so that a timeout, a zero-length read and a real interrupt all
                    // reach the same catch, which releases the port and returns false.
                    throw new InterruptedException("数据读取超时！");
                }
                return true;
            } catch (InterruptedException e) {
                release();
                LogUtil.logE(LogTag, "称串口检查接口：" + e);
                return false;
            }
        }

        release();
        return false;
    }

    public boolean write(@NonNull byte[] bytes) {

        if (serialPort == null) {
            return false;
        }

        int offset = 0;
        // Writes in slices of at most 16 KiB: 40000 bytes go out as 16384, 16384 and 7232, then
        // chunkLen becomes 0 and the loop ends. An empty array skips the loop and returns true.
        int chunkLen = Math.min(bytes.length, 16 * 1024);

        while (chunkLen > 0) {

            try {
                serialPort.getOutputStream().write(bytes, offset, chunkLen);
                offset += chunkLen;
                chunkLen = Math.min(bytes.length - offset, 16 * 1024);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

}
