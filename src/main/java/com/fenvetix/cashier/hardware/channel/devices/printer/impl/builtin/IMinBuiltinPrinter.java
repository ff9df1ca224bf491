/*
 * Wraps the built-in printer reached through the PrinterHelper singleton, sending ESC byte data
 * and blocking until the outcome arrives. syncGetPrinter binds the helper service on the main
 * looper and waits up to 400 ms. It yields a printer only when the helper's status is not -1.
 * Before each job, preprocess rebinds when the status reads -1 and then requires status 0.
 * startPrint hands the bytes to the helper and waits up to 10 s for its print callback.
 */
package com.fenvetix.cashier.hardware.channel.devices.printer.impl.builtin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvedex.printer.PrinterCallbackAdapter;
import com.galvedex.printer.PrinterConnectionListener;
import com.galvedex.printer.PrinterHelper;
import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.devices.printer.AbsPrinter;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterConnectType;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterProtocol;
import com.fenvetix.cashier.hardware.channel.pigeon.NativePrinterGenerated;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Typed on byte[], so preprocess and startPrint receive the raw job bytes.
 */
public class IMinBuiltinPrinter extends AbsPrinter<byte[]> {
    /**
     * getStatus() on this helper drives isExist (any value but -1) and healthyCheck (only 0).
     */
    @NonNull
    private final PrinterHelper printer;


    /**
     * Class-synchronized, so concurrent callers bind one at a time. Returns null for a null
     * context, a failed or timed-out bind, or status -1. Otherwise each call returns a new wrapper
     * around the singleton.
     */
    @Nullable
    public static synchronized AbsPrinter<byte[]> syncGetPrinter(@Nullable Context context, @NonNull PrinterProtocol printerProtocol) {
        if (context == null)
            return null;
        if (!syncInit(context))
            return null;
        if (PrinterHelper.getInstance().getStatus() == -1) {
            return null;
        }
        return new IMinBuiltinPrinter(PrinterHelper.getInstance(), printerProtocol);
    }

    /*
        单线程获取iMin打印实例
     */
    private static boolean syncInit(Context context) {
        long t = System.currentTimeMillis();
        LogUtil.logI(IMinBuiltinPrinter.class.getSimpleName(), "syncInit start!");
        // A non-null PrinterHelper.getService() counts as already bound, so no new bind is posted.
        boolean bindResult = PrinterHelper.getService() != null;
        if (!bindResult) {
            // Capacity 1 is enough, because the post offers TRUE from onConnected or FALSE when
            // bind() refuses. Any further offer, such as a later onConnected, is dropped.
            LinkedBlockingQueue<Boolean> bindCall = new LinkedBlockingQueue<>(1);
            // Must run off the main thread. The bind is posted to the main looper, so a caller on
            // that thread holds up the post for the whole 400 ms wait and gets false.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!PrinterHelper.getInstance().bind(context, new PrinterConnectionListener() {
                    @Override
                    public void onConnected() {
                        bindCall.offer(Boolean.TRUE);
                    }

                    @Override
                    public void onDisconnected() {

                    }
                })) {
                    bindCall.offer(Boolean.FALSE);
                }
            });
            try {
                Boolean poll = bindCall.poll(400, TimeUnit.MILLISECONDS);
                // If nothing arrives within 400 ms or the wait is interrupted, bindResult stays
                // false, even if the connection completes later.
                if (poll != null) {
                    bindResult = poll;
                }
            } catch (InterruptedException ignored) {
            }
        }
        LogUtil.logI(IMinBuiltinPrinter.class.getSimpleName(), "syncInit end: " + bindResult + "  t:" + (System.currentTimeMillis() - t));
        return bindResult;
    }


    public IMinBuiltinPrinter(@NonNull PrinterHelper printerHelper, @NonNull PrinterProtocol printerProtocol) {
        super(PrinterConnectType.BUILTIN, printerProtocol);
        this.printer = printerHelper;
    }

    @NonNull
    @Override
    protected String deviceName() {
        return "一敏内置打印机";
    }

    @Override
    protected boolean healthyCheck() {
        LogUtil.logI(LogTag, "打印机状态：" + printer.getStatus() + " 是否可用:" + (printer.getStatus() == 0));
        return printer.getStatus() == 0;
    }

    @Override
    public boolean isEqual(NativePrinterGenerated.PrinterChannelEntry info) {
        // An empty or null native id is not filtered out first; the match is plain equality with
        // deviceId().
        return deviceId().equals(info.getNativeDeviceId());
    }

    @Override
    protected void closeIoConnection() {
        super.closeIoConnection();
        // After the base close, asks PrinterHelper.getInstance() to connect with the plugin
        // context rather than using the held helper reference.
        PrinterHelper.getInstance().connect(HardwareChannelPlugin.getContext());
    }

    @Override
    protected boolean isExist() {
        // Only status -1 counts as absent. Any other value counts as present here, including
        // non-zero ones that healthyCheck rejects.
        boolean connect = printer.getStatus() != -1;
        LogUtil.logE(LogTag, "打印机是否存在:" + connect);
        return connect;
    }

    @Override
    protected boolean preprocess(@Nullable byte[] data) {
        if (!isExist()) {
            // A rebind runs only when the status reads -1. The wrapper it returns is not kept, and
            // the result comes from healthyCheck on the held helper.
            syncGetPrinter(HardwareChannelPlugin.getContext(), getPrinterProtocol());
            LogUtil.logE(LogTag, "重新获绑定打印机，是否可用:" + (printer.getStatus() == 0));
        }
        return healthyCheck();
    }

    @Override
    protected boolean startPrint(byte[] sendData) {
        // A queue per job, so a late result from an earlier job is not read as this one's.
        LinkedBlockingQueue<Boolean> printResultCall = new LinkedBlockingQueue<>(1);
        // Only ESC data reaches the helper. For any other protocol nothing offers a result, so the
        // poll below waits the full 10 s and the job returns false.
        if (getPrinterProtocol() == PrinterProtocol.ESC) {
            LogUtil.logI(LogTag, "开始ESC打印：" + sendData.length);
            printer.printData(sendData, new PrinterCallbackAdapter() {
                @Override
                public void onPrintResult(int code, String msg) {
                    // Code 1 counts as success and any other code as failure. A second callback
                    // finds the queue full and is dropped.
                    printResultCall.offer(code == 1);
                }

                @Override
                public void onReturnString(String result) {

                }

                @Override
                public void onRaiseException(int code, String msg) {
                    // Only logged; the outcome still comes from onPrintResult or the timeout.
                    LogUtil.logE(LogTag, "打印异常：" + code + " " + msg);
                }

                @Override
                public void onRunResult(boolean isSuccess) {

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
        // Null from a timeout or an interrupt maps to false.
        return result == null ? false : result;
    }

    @Override
    public void openCashBox(String tag) {
    }
}
