/*
 * Drives a built-in handset printer reached through an Android bound service over AIDL, taking
 * ticket rows that are already parsed into typed entries. A blocking static factory binds the
 * manager service, gets the printer binder from it, and wraps that binder together with the
 * ServiceConnection; the instance owns that binding until release unbinds it. Before each print,
 * preprocess checks that the printer is present and, when it is missing, rebinds through the same
 * factory and swaps in the new binder and connection. startPrint then maps every row to a
 * PrinterParams item and sends the whole list in one remote call.
 */
package com.fenvetix.cashier.hardware.channel.devices.printer.impl.builtin.handset;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dralero.smartpos.aidl.printer.PrinterParams;
import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.devices.printer.AbsPrinter;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterConnectType;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterProtocol;
import com.fenvetix.cashier.hardware.channel.pigeon.NativePrinterGenerated;
import com.fenvetix.cashier.hardware.channel.utils.BitmapUtil;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

import deviceaidl.ServiceManager;
import printeraidl.AidlPrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 内置打印机
 */
public class DraleroK9HandsetAidlPrinter extends AbsPrinter<AbsPrinter.CustomParseTicketContent> {
    //-------------------------------设备连接相关---------------------------------------------------
    @NonNull
    private AidlPrinter printer;

    /**
     * Not final because preprocess replaces it together with printer when rebinding; the two
     * fields must always belong to the same binding, since this is the connection that gets
     * unbound later.
     */
    @NonNull
    private ServiceConnection serviceConnection;

    public DraleroK9HandsetAidlPrinter(@NonNull AidlPrinter printer, @NonNull ServiceConnection serviceConnection) {
        // The protocol is fixed to CUSTOMPARSE here, and setPrinterProtocol below cannot change
        // it.
        super(PrinterConnectType.BUILTIN, PrinterProtocol.CUSTOMPARSE);
        this.printer = printer;
        this.serviceConnection = serviceConnection;
    }

    /**
     * Does nothing, so the CUSTOMPARSE protocol from the constructor stays in force; being final,
     * subclasses cannot change that.
     */
    @Override
    public final void setPrinterProtocol(@NonNull PrinterProtocol printerProtocol) {

    }

    /**
     * Compares the row's alignment text case-insensitively; null, empty or any other text falls
     * through to LEFT, because equalsIgnoreCase with a null argument returns false.
     */
    private PrinterParams.ALIGN getALign(@Nullable  String align) {
        if ("left".equalsIgnoreCase(align)){
            return PrinterParams.ALIGN.LEFT;
        }else if ("right".equalsIgnoreCase(align)){
            return PrinterParams.ALIGN.RIGHT;
        }else if ("center".equalsIgnoreCase(align)){
            return PrinterParams.ALIGN.CENTER;
        }
        return PrinterParams.ALIGN.LEFT;
    }

    /**
     * Binds the manager service and blocks the calling thread for up to 500 ms while waiting for
     * the printer binder. It returns a new instance, or null on a null context, a failed bind, a
     * missing binder, an exception or a timeout. The bind is posted to the main looper and the
     * connection callback arrives there too, so a call from the main thread always ends in the
     * timeout. Being static synchronized, concurrent callers wait for one another.
     */
    @Nullable
    synchronized public static AbsPrinter<CustomParseTicketContent> syncGetPrinter(@Nullable Context context) {
        if (context == null) return null;
        long start = System.currentTimeMillis();


        // Carries the outcome from the main-thread callbacks to the waiting thread; each failure
        // path queues false with null, so the waiter wakes at once instead of running into the
        // timeout.
        LinkedBlockingQueue<Pair<Boolean, AidlPrinter>> blockingDeque = new LinkedBlockingQueue<>();

        Intent intent = new Intent();
        intent.setPackage("com.dralero.smartposservice");
        intent.setAction("com.dralero.smartpos.service.MANAGER_SERVICE");


        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    ServiceManager serviceManager = ServiceManager.ServiceManagerStub.asInterface(service);
                    // Asks the manager for the printer binder by service id 8195 and converts it
                    // to the printer interface; a null result is queued as a failure rather than
                    // wrapped.
                    AidlPrinter aidlPrinter = AidlPrinter.AidlPrinterStub.asInterface(serviceManager.getService(8195));
                    if (aidlPrinter != null) {
                        blockingDeque.offer(new Pair<>(true, aidlPrinter));
                    } else {
                        blockingDeque.offer(new Pair<>(false, null));
                    }
                } catch (Exception e) {
                    blockingDeque.offer(new Pair<>(false, null));
                }
            }

            // A disconnect is not acted on here; a lost printer is found later by isExist in
            // preprocess, which then rebinds.
            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        new Handler(Looper.getMainLooper()).post(() -> {
            // BIND_AUTO_CREATE starts the service if needed; a false return means no binding was
            // made, so the failure is queued immediately.
            boolean result = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (!result) {
                blockingDeque.offer(new Pair<>(false, null));
            }
        });

        Pair<Boolean, AidlPrinter> poll = null;
        try {
            // An interrupt is swallowed and handled like a timeout, leaving poll null.
            poll = blockingDeque.poll(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignore) {

        }
        AbsPrinter result = null;
        // Success needs both the true flag and a non-null binder; from then on the instance holds
        // the connection, and release must unbind it.
        if (poll != null && poll.first && poll.second != null) {
            result = new DraleroK9HandsetAidlPrinter(poll.second, serviceConnection);
        } else {
            // Nothing else would release this binding: the unbind is posted after the bind above.
            new Handler(Looper.getMainLooper()).post(() -> context.unbindService(serviceConnection));
        }

        // Logs true when acquisition failed, together with the elapsed milliseconds.
        LogUtil.logI(DraleroK9HandsetAidlPrinter.class.getSimpleName(), "syncInit end: " + (result == null) + "  t:" + (System.currentTimeMillis() - start));

        return result;
    }

    @Override
    @NonNull
    protected String deviceName() {
        return "升腾K9内置打印机";
    }

    @Override
    protected boolean healthyCheck() {
        try {
            // Only status 0 counts as healthy; a remote exception also yields false.
            boolean isNormal = printer.queryStatus() == 0;
            if (!isNormal) {
                LogUtil.logE(LogTag, "not healthy-state:" + printer.queryStatus());
            }
            return isNormal;
        } catch (RemoteException e) {
            LogUtil.logE(LogTag, "healthyCheck getPrinterState，exception！");
        }
        return false;
    }

    /**
     * 判断设备是否匹配
     */
    @Override
    public boolean isEqual(NativePrinterGenerated.PrinterChannelEntry targetDevice) {
        // Matches by native device id only; the entry's other fields are ignored.
        return this.deviceId().equals(targetDevice.getNativeDeviceId());
    }

    @Override
    protected boolean isExist() {
        try {
            // Reports the printer absent for three specific status codes or on a remote exception;
            // every other status counts as present and is left to healthyCheck. Each comparison is
            // a separate remote query.
            return printer.queryStatus() != 4098 && printer.queryStatus() != 4100 && printer.queryStatus() != 4113;
        } catch (RemoteException e) {
            LogUtil.logE(LogTag, "isExist getPrinterState，exception！");
        }
        return false;
    }

    @Override
    protected void release() {
        // Unbinds whichever connection is held now, which is the newer one after a rebind; without
        // a plugin context the binding is left in place.
        super.release();
        if (HardwareChannelPlugin.getContext() != null) {
            HardwareChannelPlugin.getContext().unbindService(serviceConnection);
        }
    }


    /**
     * No cash drawer is driven through this printer, so the call does nothing.
     */
    @Override
    public void openCashBox(String tag) {

    }

    //---------------------------------打印相关------------------------------------------------------
    @Override
    protected boolean preprocess(@Nullable CustomParseTicketContent data) {
        //重新初始化一下，触发服务绑定，实例更换（可能需要）
        if (!isExist()) {
            // syncGetPrinter only ever returns this class or null, so the cast holds. On null the
            // old printer and connection are kept, and the final health check decides; otherwise
            // the old connection is unbound first.
            DraleroK9HandsetAidlPrinter temp = (DraleroK9HandsetAidlPrinter) DraleroK9HandsetAidlPrinter.syncGetPrinter(HardwareChannelPlugin.getContext());

            // The old binding must be unbound before serviceConnection is overwritten, because
            // after the swap nothing refers to the old connection any more.
            if (temp != null) {
                HardwareChannelPlugin.getContext().unbindService(this.serviceConnection);
                this.printer = temp.printer;
                this.serviceConnection = temp.serviceConnection;
            }

            // healthyCheck runs here for the log and again on return, so a rebind costs two extra
            // status queries.
            LogUtil.logE(LogTag, "重新获绑定打印机，是否可用:" + healthyCheck());
        }
        return healthyCheck();
    }

    @Override
    protected boolean startPrint(CustomParseTicketContent data) {
        try {
            // Converts the rows in order into one list and submits it in a single printItems call.
            // Success means the service returned 0; any exception, including unboxing a null row
            // type, yields false.
            List<PrinterParams> printerParams = new ArrayList<>();
            for (NativePrinterGenerated.TicketOriginRowContentEntry ticketRow : data.ticketRows) {
                switch (ticketRow.getType().intValue()) {
                    case 0:
                        PrinterParams textItem = new PrinterParams();
                        textItem.setDataType(PrinterParams.DATATYPE.TEXT);
                        if (ticketRow.getWidthNum() != null) {
                            // The width multiplier becomes a font size of (n - 1) * 16 + 24, so 1
                            // gives 24, 2 gives 40 and 3 gives 56; a null width leaves the item's
                            // own font size unset.
                            textItem.setFontSize((ticketRow.getWidthNum().intValue() - 1) * 16 + 24);
                        }
                        textItem.setText(ticketRow.getText());
                        textItem.setAlign(getALign(ticketRow.getAlign()));
                        if (ticketRow.getBold() != null) {
                            textItem.setReverse(ticketRow.getBold());
                        }
                        printerParams.add(textItem);
                        break;
                    case 100:
                        PrinterParams feedItem = new PrinterParams();
                        feedItem.setDataType(PrinterParams.DATATYPE.FEED_LINE);
                        if (ticketRow.getFeedNum() != null) {
                            // The feed count is copied only when present; otherwise the item keeps
                            // its own line count.
                            feedItem.setFeedLines(ticketRow.getFeedNum().intValue());
                        }
                        printerParams.add(feedItem);
                        break;
                    case 1:
                        Bitmap bitmap = BitmapUtil.getBitmap(ticketRow);
                        // continue, not break, moves straight to the next row, so an image that
                        // cannot be built adds no item.
                        if (bitmap == null) continue;
                        PrinterParams imgItem = new PrinterParams();
                        imgItem.setDataType(PrinterParams.DATATYPE.IMAGE);
                        imgItem.setImageWidth(bitmap.getWidth());
                        imgItem.setImageHeight(bitmap.getHeight());
                        imgItem.setAlign(PrinterParams.ALIGN.CENTER);
                        imgItem.setImage(bitmap);
                        printerParams.add(imgItem);
                        break;
                    case 2:
                        PrinterParams barCodeItem = new PrinterParams();
                        barCodeItem.setDataType(PrinterParams.DATATYPE.BARCODE);
                        // Barcode and QR items use fixed sizes and centring; the row supplies only
                        // the text to encode.
                        barCodeItem.setBarcodeHeight(48);
                        barCodeItem.setBarcodeWidth(240);
                        barCodeItem.setAlign(PrinterParams.ALIGN.CENTER);
                        barCodeItem.setText(ticketRow.getText());
                        printerParams.add(barCodeItem);
                        break;
                    case 3:
                        PrinterParams qrCodeItem = new PrinterParams();
                        qrCodeItem.setDataType(PrinterParams.DATATYPE.QRCODE);
                        qrCodeItem.setQrcodeSize(300);
                        qrCodeItem.setBarcodeWidth(300);
                        qrCodeItem.setAlign(PrinterParams.ALIGN.CENTER);
                        qrCodeItem.setText(ticketRow.getText());
                        printerParams.add(qrCodeItem);
                        break;
                    // Unknown row types are dropped without an item.
                    default:
                        break;
                }
            }
            // Everything goes out in one remote call, so an exception while building the list
            // prints nothing.
            int res = printer.printItems(printerParams);

            return res == 0;
        } catch (Exception e) {
            LogUtil.logE(LogTag, "打印失败:" + e);
            return false;
        }
    }
}
