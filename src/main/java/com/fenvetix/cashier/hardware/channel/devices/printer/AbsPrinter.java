/*
 * Base class for printers that take print content of type T, through either a background queue or
 * a direct synchronous call. enqueue runs preprocess, queues non-null content, and uses a
 * compare-and-set on isPrinting so that at most one worker thread drains the queue at a time. The
 * worker sends each job to startPrint. On a failure it puts the job back at the tail, closes the
 * IO connection and stops. After clearing the flag it starts a new thread calling enqueue(null) if
 * jobs remain. immediatePrint skips the queue altogether. Subclasses provide preprocess,
 * startPrint, identity, health, existence and cash-box handling.
 */
package com.fenvetix.cashier.hardware.channel.devices.printer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvetix.cashier.hardware.channel.pigeon.NativePrinterGenerated;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeSerialDeviceGenerated;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbsPrinter<T> {
    /**
     * Simple name of the runtime subclass, so each printer type logs under its own tag.
     */
    protected final String LogTag = this.getClass().getSimpleName();
    @NonNull
    protected final PrinterConnectType connectType;
    @NonNull
    private PrinterProtocol printerProtocol;
    /**
     * Holds ticket rows; its constructor is package-private, so only classes in this package can
     * build one.
     */
    public static class CustomParseTicketContent {
        @NonNull
        public final List<NativePrinterGenerated.TicketOriginRowContentEntry> ticketRows;

        CustomParseTicketContent(@NonNull List<NativePrinterGenerated.TicketOriginRowContentEntry> ticketRows) {
            this.ticketRows = ticketRows;
        }
    }

    private String flutterPrinterMatchId;
    /**
     * Unbounded, and shared by enqueue callers and the worker thread.
     */
    private final LinkedBlockingQueue<T> dataQueue = new LinkedBlockingQueue<>();

    private T getPrintData() {
        return dataQueue.poll();
    }

    /**
     * True while a worker thread is draining dataQueue; the compare-and-set in enqueue depends on
     * it.
     */
    private final AtomicBoolean isPrinting = new AtomicBoolean(false);

    public AbsPrinter(@NonNull PrinterConnectType connectType, @NonNull PrinterProtocol printerProtocol) {
        this.connectType = connectType;
        this.printerProtocol = printerProtocol;
    }

    public boolean enqueue(T printContent, String traceWithLog) {
        // The restart call passes null here, so draining resumes only if preprocess(null) returns
        // true.
        if (this.preprocess(printContent)) {
            // Null is never queued, so enqueue(null) only starts a worker for jobs already
            // waiting.
            if (printContent != null) dataQueue.offer(printContent);
            if (isPrinting.compareAndSet(false, true)) {
                new Thread(() -> {
                    while (!dataQueue.isEmpty()) {
                        LogUtil.logI(LogTag + "-" + traceWithLog, "" + Thread.currentThread().getName() + " " + Thread.currentThread().getId() + "" + dataQueue.size());
                        T printData = getPrintData();
                        // A failed job goes back to the tail, so with queue [A, B] a failure of A
                        // leaves [B, A], and the worker stops.
                        if (startPrint(printData)) continue;
                        dataQueue.offer(printData);
                        try {
                            closeIoConnection();
                        } catch (Exception ignore) {
                        }
                        break;
                    }
                    LogUtil.logI(LogTag + "-" + traceWithLog, "" + Thread.currentThread().getName() + " " + Thread.currentThread().getId() + "]打印数据传输完成!");
                    isPrinting.set(false);
                    // A job put back above, or queued after the loop's last check, gets a new worker.
                    if (!dataQueue.isEmpty()) new Thread(()->enqueue(null, "")).start();
                }).start();
            }
            // True means queued, not printed; printing happens later on the worker thread.
            return true;
        }
        LogUtil.logE(LogTag + "-" + traceWithLog, "打印机预处理不成功!");
        return false;
    }

    /**
     * Synchronized only against other immediatePrint calls; the enqueue worker does not take this
     * lock.
     */
    public synchronized boolean immediatePrint(T printContent, String traceWithLog) {
        if (this.preprocess(printContent)) {
            boolean startPrint = this.startPrint(printContent);
            if (!startPrint) {
                try {
                    closeIoConnection();
                } catch (Exception ignore) {
                }
            }
            return startPrint;
        }
        return false;
    }

    protected abstract boolean preprocess(@Nullable T printContent);

    protected abstract boolean startPrint(T printContent);

    /**
     * Default only logs; subclasses with real IO connections override it to close them.
     */
    protected void closeIoConnection() {
        LogUtil.logI(LogTag, "");
    }

    @NonNull
    protected abstract String deviceName();

    /**
     * 连接打印机系列号 串口sn号
     */
    @NonNull
    protected String deviceId() {
        return "builtin-printer";
    }

    /**
     * 添加健康检查
     */
    protected abstract boolean healthyCheck();

    @NonNull
    public BarcodeType getSupportBarcodeType() {
        return BarcodeType.ean13;
    }

    public abstract boolean isEqual(NativePrinterGenerated.PrinterChannelEntry printerChannelEntry);

    /**
     * 是否存在于当前设备环境
     */
    protected abstract boolean isExist();

    public String getFlutterPrinterMatchId() {
        return flutterPrinterMatchId;
    }

    protected void setFlutterPrinterMatchId(String flutterPrinterMatchId) {
        this.flutterPrinterMatchId = flutterPrinterMatchId;
    }

    /**
     * Builds the serial-device channel view: deviceId() fills both the serial number and the
     * device id, and the USB path, vendor and product are set empty.
     */
    protected NativeSerialDeviceGenerated.SerialDeviceChannelEntry convertFlutterChannelEntry() {
        NativeSerialDeviceGenerated.SerialDeviceChannelEntry.Builder builder = new NativeSerialDeviceGenerated.SerialDeviceChannelEntry.Builder();
        builder.setName(this.deviceName());
        builder.setSerialNumber(this.deviceId());
        builder.setDeviceId(this.deviceId());
        builder.setUsbPath("");
        builder.setVendorId("");
        builder.setProductId("");
        return builder.build();
    }

    /**
     * Exceptions from closeIoConnection are swallowed, so release always completes.
     */
    protected void release() {
        try {
            this.closeIoConnection();
        } catch (Exception ignore) {
        }
        LogUtil.logE(LogTag, "");
    }

    @NonNull
    public PrinterProtocol getPrinterProtocol() {
        return printerProtocol;
    }

    public void setPrinterProtocol(@NonNull PrinterProtocol printerProtocol) {
        this.printerProtocol = printerProtocol;
    }

    public abstract void openCashBox(String tag);

    public @NonNull
    PrinterConnectType getConnectType() {
        return connectType;
    }

    @Nullable
    protected Type getGenericType() {
        // Reads the type argument from the runtime class's direct superclass only. For class P
        // extends AbsPrinter<String> it returns String, but a subclass of P sees the
        // non-parameterized P and gets null.
        Type superclass = this.getClass().getGenericSuperclass();
        if (superclass instanceof ParameterizedType) {
            Type[] actualTypeArguments = ((ParameterizedType) superclass).getActualTypeArguments();
            if (actualTypeArguments.length > 0) {
                return actualTypeArguments[0];
            }
        }
        return null;
    }
}
