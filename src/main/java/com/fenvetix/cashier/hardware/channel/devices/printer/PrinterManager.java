/*
 * Bridges the Flutter printer API to native printers. bindNativeDevice matches the entries sent
 * from Flutter against connected USB devices and the device's built-in printer. It writes native
 * ids, barcode type and protocol back into the matched entries and keeps the matched printers in
 * boundPrinterList. printRaw, printRowList, health and openCashBox all work only on that list, so
 * a bind must come first; printing and health find a printer by the Flutter UUID stored at bind
 * time. Each bind releases and clears the previous list. Results go back as NativeApiResult values
 * carrying a PrintStatus code and a message.
 */
package com.fenvetix.cashier.hardware.channel.devices.printer;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvetix.cashier.hardware.channel.AbsManagerAbility;
import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.devices.SystemBrand;
import com.fenvetix.cashier.hardware.channel.devices.SystemType;
import com.fenvetix.cashier.hardware.channel.devices.cashbox.ICashBox;
import com.fenvetix.cashier.hardware.channel.devices.printer.impl.builtin.IMinBuiltinPrinter;
import com.fenvetix.cashier.hardware.channel.devices.printer.impl.builtin.MeituanBuiltinPrinter;
import com.fenvetix.cashier.hardware.channel.devices.printer.impl.builtin.SunmiBuiltinPrinter;
import com.fenvetix.cashier.hardware.channel.devices.printer.impl.builtin.handset.AbcHandsetAidlPrinter;
import com.fenvetix.cashier.hardware.channel.devices.printer.impl.builtin.handset.AliHandsetAbcpPrinter;
import com.fenvetix.cashier.hardware.channel.devices.printer.impl.builtin.handset.DraleroK9HandsetAidlPrinter;
import com.fenvetix.cashier.hardware.channel.devices.printer.impl.builtin.handset.DraleroQ7HandsetPrinter;
import com.fenvetix.cashier.hardware.channel.devices.printer.impl.builtin.handset.LklHandsetAidlPrinter;
import com.fenvetix.cashier.hardware.channel.devices.printer.impl.usb.UsbPrinter;
import com.fenvetix.cashier.hardware.channel.pigeon.NativePrinterApiSetup;
import com.fenvetix.cashier.hardware.channel.pigeon.NativePrinterGenerated;
import com.fenvetix.cashier.hardware.channel.serial.SerialManager;
import com.fenvetix.cashier.hardware.channel.serial.UsbDeviceConnector;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PrinterManager extends AbsManagerAbility implements
        NativePrinterGenerated.NativePrinterExecuteApi, ICashBox {

    protected final String LogTag = getClass().getSimpleName();
    /**
     * Printers matched by the latest bindNativeDevice call, in match order: USB printers first,
     * then the built-in one. Each carries the Flutter UUID that findPrinter looks up; onRelease
     * releases and empties it.
     */
    private final List<AbsPrinter> boundPrinterList = new ArrayList<>();

    public PrinterManager(@NonNull HardwareChannelPlugin hardwareChannelPlugin) {
        super(hardwareChannelPlugin);
        // The generated printer API is registered with this instance only when a plugin binding
        // exists; without one, Flutter calls never reach these methods.
        if (getPluginBinding() != null) {
            NativePrinterApiSetup.setUp(
                    getPluginBinding().getBinaryMessenger(), this);
        }
    }

    /**
     * 获取内置打印机的结果回调
     */
    private interface OnBuiltinPrinterFoundListener {
        /**
         * Receives null when no built-in printer was found for this device.
         */
        void onBuiltinFoundListener(@Nullable AbsPrinter childThreadAbsPrinter);
    }

    /**
     * Hands one lookup result to whichever channel the caller set up: the single-slot queue for a
     * blocking caller, or the callback for an asynchronous one. The Boolean in the pair records
     * whether a printer was found. The queue's offer does not block, and each lookup calls this
     * exactly once, so one slot is enough.
     */
    private void builtinPrinterResultCallback(@Nullable AbsPrinter childThreadAbsPrinter,
                                              @Nullable OnBuiltinPrinterFoundListener callback,
                                              @Nullable LinkedBlockingQueue<Pair<Boolean, AbsPrinter>> blockingQueue) {
        Pair<Boolean, AbsPrinter> pair;
        if (childThreadAbsPrinter == null) {
            pair = new Pair<>(false, null);
        } else {
            pair = new Pair<>(true, childThreadAbsPrinter);
        }

        if (blockingQueue != null) {
            blockingQueue.offer(pair);
        }

        if (callback != null) {
            callback.onBuiltinFoundListener(childThreadAbsPrinter);
        }
    }

    /**
     * 获取内置打印机 （子线程返回）
     *
     * @return 未获取到返回null
     */
    @Nullable
    private @SuppressWarnings("rawtypes") AbsPrinter getBuiltinPrinterByChildThread(
            @Nullable OnBuiltinPrinterFoundListener callback, @Nullable String traceWithLog) {
        // 检查当前线程是否是主线程
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            // The method can block on the queue poll below, so calling it on the main thread is
            // rejected with an exception; callers must run it on a worker thread.
            throw new IllegalThreadStateException("只能在子线程执行！");
        }
        if (traceWithLog == null) {
            traceWithLog = "";
        }

        // A queue exists only when there is no callback. Only in that case does the method return
        // the printer; with a callback it always returns null and the printer goes to the
        // listener.
        LinkedBlockingQueue<Pair<Boolean, AbsPrinter>> blockingQueue = null;
        if (callback == null) {
            blockingQueue = new LinkedBlockingQueue<>(1);
        }

        // Sunmi, iMin and Meituan devices each have one SDK printer, opened with the ESC protocol.
        // Other brands are tried as handsets only when the system type is PDA; any other device
        // reports no built-in printer.
        SystemBrand systemBrand = SystemBrand.currentBrand();
        //目前内置打印机主要适配两类。一类是安卓APP， 另外一类是安卓手持
        if (systemBrand == SystemBrand.SUNMI) {
            AbsPrinter<byte[]> builtinPrinter = SunmiBuiltinPrinter.syncGetPrinter(getAppContext(), PrinterProtocol.ESC);
            builtinPrinterResultCallback(builtinPrinter, callback, blockingQueue);
        } else if (systemBrand == SystemBrand.IMIN) {
            AbsPrinter<byte[]> builtinPrinter = IMinBuiltinPrinter.syncGetPrinter(getAppContext(), PrinterProtocol.ESC);
            builtinPrinterResultCallback(builtinPrinter, callback, blockingQueue);
        } else if (systemBrand == SystemBrand.MEITUAN) {
            MeituanBuiltinPrinter meiTuanPrinter = MeituanBuiltinPrinter.syncGetPrinter(getAppContext(), PrinterProtocol.ESC);
            builtinPrinterResultCallback(meiTuanPrinter, callback, blockingQueue);
        } else {
            if (SystemType.PDA == SystemType.getCurrentSystemType()) {
                //手持打印机形式
                AbsPrinter absPrinter = LklHandsetAidlPrinter.syncGetPrinter(getAppContext());
                if (absPrinter == null) {
                    absPrinter = AliHandsetAbcpPrinter.syncGetPrinter(getAppContext());
                }
                if (absPrinter == null) {
                    absPrinter = AbcHandsetAidlPrinter.syncGetPrinter(getAppContext());
                }
                if (absPrinter == null) {
                    absPrinter = DraleroK9HandsetAidlPrinter.syncGetPrinter(getAppContext());
                }
                if (absPrinter == null) {
                    absPrinter = DraleroQ7HandsetPrinter.syncGetPrinter(getAppContext());
                }
                builtinPrinterResultCallback(absPrinter, callback, blockingQueue);
            } else {
                builtinPrinterResultCallback(null, callback, blockingQueue);
            }
        }

        if (blockingQueue != null) {
            try {
                // The result was already offered synchronously above, so this poll normally
                // returns at once; the one-second timeout only bounds the wait. A "not found" pair
                // has a null second element, so it also yields null.
                Pair<Boolean, AbsPrinter> pair = blockingQueue.poll(1, TimeUnit.SECONDS);
                return pair == null ? null : pair.second;
            } catch (InterruptedException e) {
                // An interrupt is logged and the method falls through to return null.
                LogUtil.logE(LogTag + "-" + traceWithLog, "获取内置打印机被中断异常");
            }
        }
        return null;
    }

    /**
     * 根据Flutter打印机UUID查找本地打印机连接对象
     *
     * @param printPort 外设来源
     * @return 未找到返回null
     */
    @Nullable
    private @SuppressWarnings("rawtypes") AbsPrinter findPrinter(NativePrinterGenerated.PrinterChannelEntry printPort) {
        // Linear search comparing the entry's UUID with each bound printer's match id. The first
        // hit wins, so a USB printer takes precedence over the built-in one if both carry the same
        // id.
        @SuppressWarnings("rawtypes") AbsPrinter absPrinter = null;
        for (@SuppressWarnings("rawtypes") AbsPrinter temp : boundPrinterList) {
            if (printPort.getFlutterPrinterInfoUUId().equals(temp.getFlutterPrinterMatchId())) {
                absPrinter = temp;
                break;
            }
        }
        if (absPrinter == null) {
            LogUtil.logE(LogTag, "未找到打印机: sn" + printPort.getDeviceSn() + " path:" + printPort.getUsbPath() + " devId:" + printPort.getNativeDeviceId());
        }
        return absPrinter;
    }

    @NonNull
    private NativePrinterGenerated.NativeApiResult result(@NonNull String nativeDeviceId, int code, @NonNull String msg) {
        NativePrinterGenerated.NativeApiResult.Builder builder = new NativePrinterGenerated.NativeApiResult.Builder();
        builder.setNativeDeviceId(nativeDeviceId);
        // The generated result type stores the code as a long, so the int PrintStatus value is
        // widened.
        builder.setCode((long) code);
        builder.setMessage(msg);
        return builder.build();
    }

    /**
     * 校验打印机支持的数据类型后执行打印
     *
     * @return 打印结果
     */
    @NonNull
    private <T> NativePrinterGenerated.NativeApiResult startPrint(@NonNull NativePrinterGenerated.PrinterChannelEntry printPort,
                                                                  T printObj, @NonNull String traceWithLog) {
        @SuppressWarnings("rawtypes") AbsPrinter absPrinter = findPrinter(printPort);
        // Preset failure result: the catch below only logs, so any exception thrown while printing
        // returns this LOST result.
        NativePrinterGenerated.NativeApiResult printResult = result(printPort.getNativeDeviceId(), PrintStatus.LOST.value, "代码异常！");
        try {
            if (absPrinter != null) {
                Type genericType = absPrinter.getGenericType();
                // The payload is accepted when its class is the printer's generic type, or when
                // its simple class name equals that type's string form. For example, printRaw
                // sends byte[] and printRowList sends CustomParseTicketContent, so a printer typed
                // for the other payload returns DENIED without printing.
                if (printObj.getClass() == genericType || genericType != null && printObj.getClass().getSimpleName().equals(genericType.toString())) {
                    boolean resultStatus = absPrinter.immediatePrint(printObj, traceWithLog);
                    // immediatePrint returning true maps to SUCCESS; false maps to DENIED.
                    printResult = result(printPort.getNativeDeviceId(), resultStatus ? PrintStatus.SUCCESS.value : PrintStatus.DENIED.value, resultStatus ? "成功" : "失败");
                } else {
                    LogUtil.logE(LogTag + "-" + traceWithLog, absPrinter.deviceName() + ":不支持" + printObj.getClass().getSimpleName() + "类型");
                    printResult = result(printPort.getNativeDeviceId(), PrintStatus.DENIED.value, "机数据格式错误");
                }
            } else {
                printResult = result(printPort.getNativeDeviceId(), PrintStatus.LOST.value, "未找到打印机");
            }
        } catch (Exception e) {
            LogUtil.logI(LogTag, "printRaw异常: " + e);
        }
        return printResult;
    }

    @SuppressWarnings("rawtypes")
    @NonNull
    @Override
    public List<NativePrinterGenerated.PrinterChannelEntry> bindNativeDevice(
            @NonNull List<NativePrinterGenerated.PrinterChannelEntry> printSyncInfoList,
            @NonNull String traceWithLog) {
        // Every bind starts from an empty list. Previously bound printers are released, so entries
        // left out of this call can no longer print.
        onRelease();
        List<NativePrinterGenerated.PrinterChannelEntry> matchedList = new ArrayList<>();
        try {
            List<UsbDeviceConnector> allConnectedUsbDevices = new ArrayList<>();
            // USB candidates come from SerialManager when it is registered; without it, only the
            // built-in printer can match.
            SerialManager serialManager = getManager(SerialManager.class);
            if (serialManager != null) {
                allConnectedUsbDevices.addAll(serialManager.getAllConnectedUsbDevices(true));
            }
            for (UsbDeviceConnector usbDeviceConnector : allConnectedUsbDevices) {
                // Each connected USB device is wrapped as an ESC printer and compared with every
                // requested entry.
                UsbPrinter usbPrinter = new UsbPrinter(usbDeviceConnector, PrinterProtocol.ESC);
                for (NativePrinterGenerated.PrinterChannelEntry printPort : printSyncInfoList) {
                    if (usbPrinter.isEqual(printPort)) {
                        // Unknown protocol codes become ESC. The normalized code is written back
                        // below.
                        usbPrinter.setPrinterProtocol(PrinterProtocol.ofCode(printPort.getPrintProtocol().intValue()));
                        usbPrinter.setFlutterPrinterMatchId(printPort.getFlutterPrinterInfoUUId());
                        // The native details are written back into the Flutter entry itself, and
                        // that entry is returned in matchedList so Flutter learns the path, device
                        // id, barcode type and effective protocol.
                        printPort.setUsbPath(usbDeviceConnector.getUsbPath());
                        printPort.setNativeDeviceId(usbDeviceConnector.getDeviceId());
                        printPort.setBarcodeType((long) usbPrinter.getSupportBarcodeType().code);
                        printPort.setPrintProtocol((long) usbPrinter.getPrinterProtocol().code);
                        boundPrinterList.add(usbPrinter);
                        matchedList.add(printPort);
                        // A match is bound even without USB permission; permission is only
                        // requested after the printer is already in the list.
                        if (!usbDeviceConnector.hasPermission()) {
                            LogUtil.logI(LogTag, printPort.getNativeDeviceId() + ": 无权限，开始申请权限");
                            usbPrinter.syncRequestPermission();
                        }
                    }
                }
            }
            StringBuilder matchBuilder = new StringBuilder();
            matchBuilder.append("需要绑定的打印机:[");
            // Runs the built-in lookup in blocking mode. On the main thread this throws, the catch
            // below ends the bind, and only USB matches already collected are bound and returned.
            @SuppressWarnings("rawtypes") AbsPrinter builtinPrinter = getBuiltinPrinterByChildThread(null, traceWithLog);
            for (NativePrinterGenerated.PrinterChannelEntry printPort : printSyncInfoList) {
                matchBuilder.append(printPort.getFlutterPrinterInfoUUId());
                matchBuilder.append("-").append(printPort.getVendorId()).append("-").append(printPort.getProductId());
                matchBuilder.append(" ");
                if (builtinPrinter != null && builtinPrinter.isEqual(printPort)) {
                    builtinPrinter.setPrinterProtocol(PrinterProtocol.ofCode(printPort.getPrintProtocol().intValue()));
                    builtinPrinter.setFlutterPrinterMatchId(printPort.getFlutterPrinterInfoUUId());
                    // Built-in printers have no USB path, so only the native device id is filled
                    // in.
                    printPort.setNativeDeviceId(builtinPrinter.deviceId());
                    printPort.setBarcodeType((long) builtinPrinter.getSupportBarcodeType().code);
                    printPort.setPrintProtocol((long) builtinPrinter.getPrinterProtocol().code);
                    boundPrinterList.add(builtinPrinter);
                    matchedList.add(printPort);
                }
            }
            matchBuilder.append("]   绑定成功的打印机Id：[");
            for (@SuppressWarnings("rawtypes") AbsPrinter temp : boundPrinterList) {
                matchBuilder.append(temp.deviceId()).append(" ");
            }
            matchBuilder.append("]");
            LogUtil.logI(LogTag, matchBuilder.toString());
        } catch (Exception e) {
            LogUtil.logI(LogTag, "绑定异常: " + e);
        }
        return matchedList;
    }

    /**
     * Creates a new Flutter-side API wrapper on each call; returns null when there is no plugin
     * binding.
     */
    public @Nullable NativePrinterGenerated.NativePrinterFlutterApi getPrinterFlutterApi() {
        return getPluginBinding() == null ? null : new NativePrinterGenerated.NativePrinterFlutterApi(
                getPluginBinding().getBinaryMessenger());
    }

    @Override
    public boolean handlePrinterSpecialChannelMethod(@NonNull MethodCall call,
                                                     @NonNull MethodChannel.Result result) {
        // The built-in lookup may not run on the main thread, so it runs on a new thread. The
        // reply is posted back to the main looper because Flutter method-channel results are
        // delivered on the platform thread. The deviceSn has the current time appended, so it
        // differs on every call.
        if (call.method.equals("getAllBuiltinPrinter")) {
            new Thread(() -> getBuiltinPrinterByChildThread(printer -> {
                try {
                    if (printer == null) {
                        new Handler(Looper.getMainLooper()).post(() -> result.success(null));
                    } else {
                        Map<String, String> map = new HashMap<>();
                        map.put("name", printer.deviceName());
                        map.put("deviceId", printer.deviceId());
                        map.put("deviceSn", printer.deviceId() + "-" + System.currentTimeMillis());
                        new Handler(Looper.getMainLooper()).post(() -> result.success(map));
                    }
                } catch (Exception e) {
                }
            }, "")).start();
            return true;
        }

        if (call.method.equals("supportBuiltinPrinter")) {
            // Answered synchronously from the brand's SDK flag, without looking for a printer.
            result.success(SystemBrand.currentBrand().hasPrintSdk());
            return true;
        }
        // False reports the method as not handled here.
        return false;
    }

    @NonNull
    @Override
    public NativePrinterGenerated.NativeApiResult health(@NonNull NativePrinterGenerated.PrinterChannelEntry printPort, @NonNull String traceWithLog) {
        // Checks are applied in order. An unbound printer is LOST and a passing health check is
        // SUCCESS. A built-in printer, or a USB printer still present, gets one recovery attempt
        // through preprocess(null), giving SUCCESS or DENIED; anything else is LOST.
        @SuppressWarnings("rawtypes") AbsPrinter absPrinter = findPrinter(printPort);
        NativePrinterGenerated.NativeApiResult result = result(printPort.getNativeDeviceId(), PrintStatus.LOST.value, "代码异常！");
        try {
            if (absPrinter == null) {
                result = result(printPort.getNativeDeviceId(), PrintStatus.LOST.value, "打印机丢失！");
            } else if (absPrinter.healthyCheck()) {
                result = result(printPort.getNativeDeviceId(), PrintStatus.SUCCESS.value, "打印机在线！");
            } else if (absPrinter.connectType == PrinterConnectType.BUILTIN || absPrinter.isExist()) {
                if (absPrinter.preprocess(null)) {
                    result = result(printPort.getNativeDeviceId(), PrintStatus.SUCCESS.value, "打印机在线！");
                } else {
                    result = result(printPort.getNativeDeviceId(), PrintStatus.DENIED.value, "尝试恢复失败！");
                }
            } else {
                result = result(printPort.getNativeDeviceId(), PrintStatus.LOST.value, "打印机丢失！");
            }
        } catch (Exception e) {
            LogUtil.logI(LogTag, "健康检查异常: " + e);
        }
        return result;
    }

    @Override
    public void onRelease() {
        // Each printer is released inside its own try, so one failure does not stop the rest from
        // being released; the list is cleared afterwards.
        super.onRelease();
        for (@SuppressWarnings("rawtypes") AbsPrinter absPrinter : boundPrinterList) {
            try {
                absPrinter.release();
            } catch (Exception e) {
            }
        }
        boundPrinterList.clear();
    }

    @Override
    public void openCashBox(String traceWithLog) {
        // Opens the cash box through every bound printer that passes its health check; printers
        // whose channel is down are only logged.
        for (@SuppressWarnings("rawtypes") AbsPrinter absPrinter : boundPrinterList) {
            try {
                if (absPrinter.healthyCheck()) {
                    absPrinter.openCashBox(traceWithLog);
                } else {
                    LogUtil.logI(LogTag + "-" + traceWithLog, "打印机" + absPrinter.deviceName() + "通道断开");
                }
            } catch (Exception e) {
            }
        }
    }

    @NonNull
    @Override
    public NativePrinterGenerated.NativeApiResult printRaw(@NonNull NativePrinterGenerated.PrinterChannelEntry printPort,
                                                           @NonNull byte[] rawData, @NonNull String traceWithLog) {
        // The raw bytes print only on a bound printer whose generic type is byte[].
        return startPrint(printPort, rawData, traceWithLog);
    }

    @NonNull
    @Override
    public NativePrinterGenerated.NativeApiResult printRowList(@NonNull NativePrinterGenerated.PrinterChannelEntry printPort,
                                                               @NonNull List<NativePrinterGenerated.TicketOriginRowContentEntry> printContent,
                                                               @NonNull String traceWithLog) {
        // The rows are wrapped in CustomParseTicketContent, so only printers typed for that
        // content accept them.
        return startPrint(printPort, new AbsPrinter.CustomParseTicketContent(printContent), traceWithLog);
    }
}
