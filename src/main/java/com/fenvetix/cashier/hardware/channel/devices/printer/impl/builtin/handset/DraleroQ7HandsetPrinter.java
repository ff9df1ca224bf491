/*
 * Drives a built-in handset printer that takes raw ESC byte streams, obtained through a singleton
 * connection manager instead of a binding held by this class. The blocking factory asks the
 * manager to connect and waits for the printer that the callback hands over; the instance then
 * forwards each ticket's bytes unchanged. Presence, health and preprocessing always succeed here,
 * so a print failure shows up only as an exception from the print call. closeIoConnection
 * disconnects through the same manager.
 */
package com.fenvetix.cashier.hardware.channel.devices.printer.impl.builtin.handset;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.devices.printer.AbsPrinter;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterConnectType;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterProtocol;
import com.fenvetix.cashier.hardware.channel.pigeon.NativePrinterGenerated;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

import printer.client.AidlPrinter;
import printer.client.PrinterCallback;
import printer.client.PrinterConnectCallback;
import printer.client.PrinterManager2;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 内置打印机
 * 升腾q7
 */
public class DraleroQ7HandsetPrinter extends AbsPrinter<byte[]> {


    @NonNull
    private final AidlPrinter printer;


    public DraleroQ7HandsetPrinter(@NonNull AidlPrinter printer) {
        super(PrinterConnectType.BUILTIN, PrinterProtocol.ESC);
        this.printer = printer;
    }


    /**
     * Requests a connection on the main looper and blocks for up to 500 ms. Only the connect
     * callback ever queues a result, so every failure surfaces as a timeout and null. From the
     * main thread it always times out, because the posted connect cannot run while that thread
     * waits.
     */
    @Nullable
    synchronized public static AbsPrinter<byte[]> syncGetPrinter(@Nullable Context context) {
        long start = System.currentTimeMillis();
        LogUtil.logI(DraleroQ7HandsetPrinter.class.getSimpleName(), "syncInit start!");

        LinkedBlockingQueue<Pair<Boolean, AidlPrinter>> blockingDeque = new LinkedBlockingQueue<>();

        new Handler(Looper.getMainLooper()).post(() -> {
            PrinterManager2.getInstance().connect(context, new PrinterConnectCallback() {
                @Override
                public void onConnected(AidlPrinter printer) {
                    blockingDeque.offer(new Pair<>(true, printer));
                }

                // Disconnects are ignored; the instance keeps its printer reference.
                @Override
                public void onDisconnected() {

                }
            });

        });

        Pair<Boolean, AidlPrinter> poll = null;
        try {
            // An interrupt is swallowed and handled like a timeout.
            poll = blockingDeque.poll(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignore) {

        }
        AbsPrinter result = null;
        if (poll != null && poll.first && poll.second != null) {
            result = new DraleroQ7HandsetPrinter(poll.second);
        }

        LogUtil.logI(DraleroQ7HandsetPrinter.class.getSimpleName(), "syncInit end: " + (result == null) + "  t:" + (System.currentTimeMillis() - start));

        return result;
    }

    @Override
    @NonNull
    protected String deviceName() {
        return "升腾q7打印机";
    }

    /**
     * No status query is made; the printer is always reported healthy, just as isExist always
     * reports it present.
     */
    @Override
    protected boolean healthyCheck() {
        return true;
    }

    /**
     * 判断设备是否匹配
     */
    @Override
    public boolean isEqual(NativePrinterGenerated.PrinterChannelEntry targetDevice) {
        return this.deviceId().equals(targetDevice.getNativeDeviceId());
    }

    @Override
    protected boolean isExist() {
        return true;
    }

    @Override
    protected void closeIoConnection() {
        super.closeIoConnection();
        // Uses the plugin context and a callback that ignores both events, so the result of the
        // disconnect is never observed.
        PrinterManager2.getInstance().disconnect(HardwareChannelPlugin.getContext(), new PrinterConnectCallback() {
            @Override
            public void onConnected(AidlPrinter printer) {

            }

            @Override
            public void onDisconnected() {

            }
        });
    }


    @Override
    public void openCashBox(String tag) {

    }

    //---------------------------------打印相关------------------------------------------------------
    @Override
    protected boolean preprocess(@Nullable byte[] data) {
        // Raw bytes need no preparation or rebinding, so printing always proceeds.
        return true;
    }


    @Override
    protected boolean startPrint(byte[] data) {
        try {
            // Success only means printRaw returned without throwing; the null callback discards
            // the print outcome.
            printer.printRaw(data, new PrinterCallback.NullPrinterCallback());
        } catch (Exception e) {
            LogUtil.logE(LogTag, "打印失败：" + e.getMessage());
            return false;
        }
        return true;
    }


}
