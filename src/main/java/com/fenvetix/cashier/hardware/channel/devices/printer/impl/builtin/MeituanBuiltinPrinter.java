/*
 * Wraps the built-in printer exposed by the HardwareServiceCenter singleton, sending ESC byte data
 * and waiting for its print callback. syncGetPrinter initialises the service on the main looper
 * and waits up to 400 ms. It builds a wrapper only when initialisation succeeds and checkPrinter()
 * passes. Before each job, preprocess re-runs that initialisation if the service is not ready,
 * then requires printer status 0. startPrint sends the bytes and blocks up to 10 s for onSuccess
 * or onFailure, and closeIoConnection unbinds the shared service.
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
import com.fenvetix.cashier.hardware.channel.devices.printer.BarcodeType;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterConnectType;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterProtocol;
import com.fenvetix.cashier.hardware.channel.pigeon.NativePrinterGenerated;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;
import com.sankuai.hardware.mthwsrvmgrsdk.PrintCallback;
import com.sankuai.hardware.mthwsrvmgrsdk.HardwareServiceCenter;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Built-in printer driven through HardwareServiceCenter. Only the ESC protocol sends data; other protocols fail the
 * job.
 */
public class MeituanBuiltinPrinter extends AbsPrinter<byte[]> {
    /**
     * syncGetPrinter hands over HardwareServiceCenter.getInstance(). Wrappers built that way
     * therefore hold the same object that closeIoConnection's static call reaches.
     */
    @NonNull
    private final HardwareServiceCenter printer;

    public MeituanBuiltinPrinter(@NonNull HardwareServiceCenter printer, @NonNull PrinterProtocol printerProtocol) {
        super(PrinterConnectType.BUILTIN, printerProtocol);
        this.printer = printer;
    }

    /**
     * Class-synchronized, so overlapping calls initialise the service one at a time. Returns null
     * when the init is refused, reports failure, or gives no answer within 400 ms. Each success
     * yields a new wrapper, and the context is passed to init without a null check.
     */
    public static synchronized MeituanBuiltinPrinter syncGetPrinter(@Nullable Context context,
                                                                    @NonNull PrinterProtocol printerProtocol) {
        long t = System.currentTimeMillis();
        LogUtil.logI(MeituanBuiltinPrinter.class.getSimpleName(), "syncInit start!");
        LinkedBlockingQueue<Pair<Boolean, HardwareServiceCenter>> bindCall = new LinkedBlockingQueue<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            // Success needs both the callback's flag and HardwareServiceCenter.getInstance().checkPrinter()
            // to be true. A refused bind offers false at once instead of waiting out the timeout.
            if (!HardwareServiceCenter.getInstance().init(context, isSuccess -> {
                boolean result = isSuccess && HardwareServiceCenter.getInstance().checkPrinter();
                bindCall.offer(new Pair<>(result, HardwareServiceCenter.getInstance()));
            })) {
                bindCall.offer(new Pair<>(Boolean.FALSE, null));
            }
        });
        Pair<Boolean, HardwareServiceCenter> bindResult = null;
        try {
            // A caller on the main thread holds up the posted init until this wait ends, so it
            // gets null.
            bindResult = bindCall.poll(400, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
        MeituanBuiltinPrinter builtinPrinter = null;
        // All three must hold: a pair arrived, its flag is true, and its service is non-null. A
        // refused init offers (false, null) and fails here.
        if (bindResult != null && bindResult.first && bindResult.second != null) {
            builtinPrinter = new MeituanBuiltinPrinter(bindResult.second, printerProtocol);
        }
        LogUtil.logI(MeituanBuiltinPrinter.class.getSimpleName(), "syncInit end: " + (builtinPrinter == null)
                + "  t:" + (System.currentTimeMillis() - t));
        return builtinPrinter;
    }

    @NonNull
    @Override
    protected String deviceName() {
        return "美团内置打印机";
    }


    @Override
    protected boolean healthyCheck() {
        LogUtil.logI(LogTag, "打印机状态：" + printer.getPrinterStatus() + " 是否可用:" + (printer.getPrinterStatus() == 0));
        // Only status 0 counts as healthy. The status is read twice, once for the log and once for
        // the result.
        return printer.getPrinterStatus() == 0;
    }

    @Override
    public boolean isEqual(NativePrinterGenerated.PrinterChannelEntry info) {
        return deviceId().equals(info.getNativeDeviceId());
    }

    @Override
    protected void closeIoConnection() {
        super.closeIoConnection();
        // Unbinds the process-wide service, which any other wrapper built by syncGetPrinter also
        // holds.
        HardwareServiceCenter.getInstance().unbind();
    }

    @Override
    protected boolean isExist() {
        // Presence follows isReady(), a separate check from the status code that healthyCheck
        // reads.
        boolean connect = printer.isReady();
        LogUtil.logE(LogTag, "打印机是否存在:" + connect);
        return connect;
    }

    @Override
    protected boolean preprocess(@Nullable byte[] data) {
        if (!isExist()) {
            // A re-init runs only when isReady() is false. The returned wrapper is not kept,
            // because the printer field is final. healthyCheck on the held instance decides the
            // outcome.
            syncGetPrinter(HardwareChannelPlugin.getContext(), getPrinterProtocol());
            LogUtil.logE(LogTag, "重新获绑定打印机，是否可用:" + (printer.getPrinterStatus() == 0));
        }
        return healthyCheck();
    }

    @Override
    protected boolean startPrint(byte[] sendData) {
        // A queue per job holding its one result, so a result that arrives after an earlier job's
        // 10 s wait is not returned for this job.
        LinkedBlockingQueue<Boolean> printResultCall = new LinkedBlockingQueue<>(1);
        // Only ESC sends data. Other protocols get no callback, so the poll waits the full 10 s
        // and the job returns false.
        if (getPrinterProtocol() == PrinterProtocol.ESC) {
            LogUtil.logI(LogTag, "开始ESC打印：" + sendData.length);
            printer.print(sendData, new PrintCallback.Stub() {
                @Override
                public void onSuccess() {
                    // With capacity 1 the first outcome is kept, and any later offer is dropped.
                    printResultCall.offer(true);
                }

                @Override
                public void onFailure(int code, String msg) {
                    LogUtil.logE(LogTag, "打印异常：" + code + " " + msg);
                    printResultCall.offer(false);
                }
            });
        } else {
            LogUtil.logE(LogTag, "打印机不支持的协议：" + getPrinterProtocol());
        }
        Boolean result = null;
        try {
            result = printResultCall.poll(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        LogUtil.logI(LogTag, "结束ESC打印：" + result);
        // A timeout or an interrupt leaves null, which maps to false.
        return result == null ? false : result;
    }

    @Override
    public void openCashBox(String tag) {
    }

    @NonNull
    @Override
    public BarcodeType getSupportBarcodeType() {
        // Reports code128 as the barcode type for this printer.
        return BarcodeType.code128;
    }
}
