/*
 * Wraps the built-in printer obtained from PrinterSdk, sending ESC or TSPL byte data straight
 * through its CommandApi. syncGetPrinter asks the SDK for the default printer on the main looper
 * and waits up to 400 ms. It accepts that printer only when its command API is non-null. Status
 * goes through QueryApi: isExist fails on OFFLINE or COMM, and healthyCheck requires READY. When
 * the printer is not present, preprocess fetches a fresh SDK printer and swaps it into the mutable
 * printer field before the health check.
 */
package com.fenvetix.cashier.hardware.channel.devices.printer.impl.builtin;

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
import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.SdkException;
import com.sunmi.printerx.api.CommandApi;
import com.sunmi.printerx.api.QueryApi;
import com.sunmi.printerx.enums.Status;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SunmiBuiltinPrinter extends AbsPrinter<byte[]> {
    /**
     * Not final: preprocess replaces it with the printer from a new syncGetPrinter call, and every
     * later query and send uses the replacement.
     */
    @NonNull
    private PrinterSdk.Printer printer;

    /**
     * Turns an SdkException into null, which both status checks treat as unusable.
     */
    @Nullable
    private QueryApi getQueryApi() {
        try {
            return printer.queryApi();
        } catch (SdkException e) {
            return null;
        }
    }


    /**
     * Class-synchronized, so overlapping fetches run one at a time. Returns null if no default
     * printer arrives within 400 ms, its command API is null, or the SDK throws. The context goes
     * to the SDK unchecked.
     */
    @Nullable
    public static synchronized AbsPrinter<byte[]> syncGetPrinter(@Nullable Context context, @NonNull PrinterProtocol printerProtocol) {
        long t = System.currentTimeMillis();
        LogUtil.logI(SunmiBuiltinPrinter.class.getSimpleName(), "syncInit start!");
        LinkedBlockingQueue<Pair<Boolean, PrinterSdk.Printer>> bindCall = new LinkedBlockingQueue<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                PrinterSdk.getInstance().getPrinter(context, new PrinterSdk.PrinterListen() {
                    @Override
                    public void onDefPrinter(PrinterSdk.Printer printer) {
                        try {
                            CommandApi commandApi = printer.commandApi();
                            // A printer with a null command API is offered with a false flag and
                            // rejected below. An SdkException offers nothing, so the caller waits
                            // out the full 400 ms and gets null.
                            bindCall.offer(new Pair<>(commandApi != null, printer));
                        } catch (SdkException ignored) {
                        }

                    }

                    @Override
                    public void onPrinters(List<PrinterSdk.Printer> printerList) {
                    }
                });
            } catch (SdkException ignored) {
            }
        });
        Pair<Boolean, PrinterSdk.Printer> bindResult = null;
        try {
            // On the main thread this wait holds up the posted request until it ends, so such a
            // caller gets null.
            bindResult = bindCall.poll(400, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
        SunmiBuiltinPrinter builtinPrinter = null;
        if (bindResult != null && bindResult.first && bindResult.second != null) {
            builtinPrinter = new SunmiBuiltinPrinter(bindResult.second, printerProtocol);
        }
        LogUtil.logI(SunmiBuiltinPrinter.class.getSimpleName(), "syncInit end: " + (builtinPrinter == null)
                + "  t:" + (System.currentTimeMillis() - t));
        return builtinPrinter;
    }


    public SunmiBuiltinPrinter(@NonNull PrinterSdk.Printer printer, @NonNull PrinterProtocol printerProtocol) {
        super(PrinterConnectType.BUILTIN, printerProtocol);
        this.printer = printer;
    }

    @NonNull
    @Override
    protected String deviceName() {
        return "商米内置打印机";
    }

    @Override
    protected boolean healthyCheck() {
        QueryApi queryApi = getQueryApi();
        if (queryApi == null) {
            LogUtil.logE(LogTag, "打印机状态：queryApi =null");
            return false;
        } else {
            try {
                Status status = queryApi.getStatus();
                LogUtil.logI(LogTag, "打印机状态：" + status);
                // Any status other than READY, or a failed query, reports unhealthy.
                return status == Status.READY;
            } catch (Exception e) {
                LogUtil.logE(LogTag, "healthy查询异常：" + e);
                return false;
            }
        }
    }

    @Override
    public boolean isEqual(NativePrinterGenerated.PrinterChannelEntry info) {
        return deviceId().equals(info.getNativeDeviceId());
    }

    @Override
    protected boolean isExist() {
        QueryApi queryApi = getQueryApi();
        Status status = null;
        boolean connect = false;
        if (queryApi != null) {
            try {
                status = queryApi.getStatus();
                // Only OFFLINE and COMM count as absent. A status that is neither of these nor
                // READY passes here but fails healthyCheck. In that case preprocess skips the
                // refetch and the job is refused.
                connect = (status != Status.OFFLINE && status != Status.COMM);
            } catch (Exception e) {
                LogUtil.logE(LogTag, "isExist查询异常：" + e);
            }
        }
        if (!connect) {
            LogUtil.logE(LogTag, "isExist: false status:" + status);
        }
        return connect;
    }

    @Override
    protected boolean preprocess(@Nullable byte[] data) {
        if (!isExist()) {
            // The cast holds because syncGetPrinter only builds SunmiBuiltinPrinter. On null the
            // old printer is kept.
            SunmiBuiltinPrinter builtinPrinter = (SunmiBuiltinPrinter) syncGetPrinter(HardwareChannelPlugin.getContext(), getPrinterProtocol());
            if (builtinPrinter != null)
                this.printer = builtinPrinter.printer;
            // Queries the status once for this log and again for the return value.
            LogUtil.logE(LogTag, "重新获绑定打印机，是否可用:" + healthyCheck());
        }
        return healthyCheck();
    }

    @Override
    protected boolean startPrint(byte[] sendData) {
        try {
            // Sending is synchronous. True means the command call returned without throwing, and
            // no print callback is awaited.
            CommandApi cmdApi = printer.commandApi();
            if (getPrinterProtocol() == PrinterProtocol.ESC) {
                cmdApi.sendEscCommand(sendData);
                return true;
            } else if (getPrinterProtocol() == PrinterProtocol.TSCL) {
                cmdApi.sendTsplCommand(sendData);
                return true;
            } else {
                LogUtil.logE(LogTag, "打印机不支持的协议：" + getPrinterProtocol());
                return false;
            }
        } catch (Exception e) {
            // Any exception, including one from commandApi(), gives false.
            LogUtil.logE(LogTag, "打印失败：" + e.getMessage());
            return false;
        }
    }

    @Override
    protected void closeIoConnection() {
        super.closeIoConnection();
        // Destroys the PrinterSdk singleton after the base close.
        PrinterSdk.getInstance().destroy();
    }

    @Override
    public void openCashBox(String tag) {
    }
}
