/*
 * Drives a built-in handset printer that is reached through a bound Android device service over
 * AIDL. The static syncGetPrinter binds that service, waits briefly for the printer binder and
 * wraps it together with its ServiceConnection. The instance then owns that binding until release
 * unbinds it. Before each print, preprocess checks the printer's status; if the printer looks
 * gone, it rebinds through syncGetPrinter and takes over the new binder and connection. startPrint
 * queues every ticket row on the remote printer through the add methods, then starts the job and
 * blocks until the device callback answers or ten seconds pass.
 */
package com.fenvetix.cashier.hardware.channel.devices.printer.impl.builtin.handset;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.devices.printer.AbsPrinter;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterConnectType;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterProtocol;
import com.fenvetix.cashier.hardware.channel.pigeon.NativePrinterGenerated;
import com.fenvetix.cashier.hardware.channel.utils.BitmapUtil;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;
import com.alleno.deviceservice.aidl.DeviceService;
import com.alleno.deviceservice.aidl.PrinterCallback;
import com.alleno.deviceservice.aidl.PrinterDevice;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Ticket content arrives already split into rows, so each row maps directly onto one remote
 * printer call, or onto none if its type is not handled.
 */
public class AbcHandsetAidlPrinter extends AbsPrinter<AbsPrinter.CustomParseTicketContent> {

    /**
     * This field is not final because preprocess swaps in a fresh binder and connection after a
     * rebind, so it and serviceConnection must always be replaced together.
     */
    @NonNull
    private PrinterDevice printer;
    @NonNull
    private ServiceConnection serviceConnection;

    /**
     * The connection must be the one that produced this binder, because release later unbinds it
     * through the plugin context.
     */
    public AbcHandsetAidlPrinter(@NonNull PrinterDevice printer, @NonNull ServiceConnection serviceConnection) {
        // The protocol is fixed here, and setPrinterProtocol is a final no-op, so it cannot change
        // afterwards.
        super(PrinterConnectType.BUILTIN, PrinterProtocol.CUSTOMPARSE);
        this.printer = printer;
        this.serviceConnection = serviceConnection;
    }

    @Override
    @NonNull
    protected String deviceName() {
        return "农行内置打印机";
    }

    @Override
    protected boolean healthyCheck() {
        // Only status 0 counts as healthy. A RemoteException, such as one from a dead binder,
        // reports unhealthy instead of propagating.
        try {
            return printer.getStatus() == 0;
        } catch (RemoteException ignore) {
        }
        return false;
    }

    @Override
    public boolean isEqual(NativePrinterGenerated.PrinterChannelEntry entry) {
        return deviceId().equals(entry.getNativeDeviceId());
    }

    @Override
    protected boolean isExist() {
        try {
            // The printer counts as present unless its status is one of two specific codes. Each
            // comparison is a separate remote getStatus call, and a failed call counts as absent.
            return printer.getStatus() != 0xF2 && printer.getStatus() != 0xFB;
        } catch (RemoteException e) {
            return false;
        }
    }

    @Override
    public void openCashBox(String cashBoxName) {
        //暂不支持
    }

    @Override
    protected void release() {
        // This unbinds the connection the instance currently holds, which after a rebind in
        // preprocess is the newer one. With no plugin context, the binding is left in place.
        super.release();
        if (HardwareChannelPlugin.getContext() != null) {
            HardwareChannelPlugin.getContext().unbindService(serviceConnection);
        }
    }

    @Override
    public final void setPrinterProtocol(@NonNull PrinterProtocol printerProtocol) {
        //do nothing!
    }

    @Override
    protected boolean preprocess(@Nullable CustomParseTicketContent ticketContent) {
        if (!isExist()) {//如果连接断开，尝试重新绑定
            // This lookup can block for up to 500 ms. Because syncGetPrinter is static
            // synchronized, it also waits for any other lookup already in progress.
            AbcHandsetAidlPrinter printer = (AbcHandsetAidlPrinter) syncGetPrinter(HardwareChannelPlugin.getContext());
            if (printer != null) {
                HardwareChannelPlugin.getContext().unbindService(this.serviceConnection);
                this.printer = printer.printer;
                this.serviceConnection = printer.serviceConnection;
            }
            // If rebinding failed, the old printer and connection stay in place, and healthyCheck
            // decides the result; otherwise the old connection is unbound first.
            LogUtil.logE(LogTag, "重新获绑定打印机，是否可用:" + healthyCheck());
        }
        // The status is read again here, so a print goes ahead only when the printer reports
        // status 0 at this moment.
        return healthyCheck();
    }

    @Override
    protected boolean startPrint(CustomParseTicketContent ticketContent) {
        try {
            // Rows are only queued on the device here; nothing prints until printer.startPrint
            // below. Unknown types are skipped, and a null type throws and is caught as a failed
            // print.
            for (NativePrinterGenerated.TicketOriginRowContentEntry row : ticketContent.ticketRows) {
                switch (row.getType().intValue()) {
                    case 0:
                        addText(row);
                        break;
                    case 1:
                        addImage(row);
                        break;

                    case 2:
                        addBarCode(row);
                        break;

                    case 3:
                        addQRCode(row);
                        break;
                    case 100:
                        // A feed row with no count is skipped. For example, feedNum 3 feeds three
                        // lines.
                        if (row.getFeedNum() == null) {
                            continue;
                        }
                        printer.feedLine(row.getFeedNum().intValue());
                        break;
                }
            }
            // The callback may run on another thread, so this queue hands its result back to the
            // waiting thread: 0 from onFinish, or the code passed to onError.
            final LinkedBlockingQueue<Integer> block = new LinkedBlockingQueue<>();
            printer.startPrint(new PrinterCallback.Adapter() {
                @Override
                public void onError(int error) {
                    block.offer(error);
                }

                @Override
                public void onFinish() {
                    block.offer(0);
                }
            });
            // This waits until onError or onFinish fires, at most 10 s; no answer counts as failed.
            Integer take = block.poll(10, TimeUnit.SECONDS);
            return take != null && take == 0;
        } catch (Exception e) {
            LogUtil.logE(LogTag, "打印失败:" + e);
            return false;
        }
    }

    /**
     * Each add method swallows its own exceptions, so a row that fails to queue is dropped
     * silently while the remaining rows still print.
     */
    private void addText(NativePrinterGenerated.TicketOriginRowContentEntry originRow) {
        //font  字体 1  正常 2 双倍
        int font = (originRow.getWidthNum() != null && 3L == originRow.getWidthNum()) ? 2 : 1;
        // Alignment defaults to 1 for null or for any value other than left or right. For example,
        // "center" gives 1, "LEFT" gives 0 and "Right" gives 2. Only a width number of exactly 3
        // selects font 2.
        int align = 1;
        if ("left".equalsIgnoreCase(originRow.getAlign())) {
            align = 0;
        } else if ("right".equalsIgnoreCase(originRow.getAlign())) {
            align = 2;
        }
        try {
            Bundle config = new Bundle();
            config.putInt("font", font);
            config.putInt("align", align);
            printer.addText(config, originRow.getText());
        } catch (Exception ignore) {
        }
    }

    private void addQRCode(NativePrinterGenerated.TicketOriginRowContentEntry originRow) {
        try {
            // Every QR code uses the same fixed offset and height; the row's alignment and size
            // fields are not read.
            Bundle config = new Bundle();
            config.putInt("offset", 112);
            config.putInt("expectedHeight", 160);
            printer.addQrCode(config, originRow.getText());
        } catch (Exception ignore) {
        }
    }

    private void addImage(NativePrinterGenerated.TicketOriginRowContentEntry originRow) {
        try {
            Bitmap bitmap = BitmapUtil.getBitmap(originRow);
            if (bitmap != null) {
                Bundle config = new Bundle();

                // The offset is half of 384 minus the bitmap width. For example, a bitmap 256
                // pixels wide gets (384 - 256) / 2 = 64.
                config.putInt("offset", (384 - bitmap.getWidth()) / 2);
                config.putInt("width", bitmap.getWidth());
                config.putInt("height", bitmap.getHeight());

                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // The bitmap is sent as JPEG bytes at quality 90 and recycled once addImage has
                // returned.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
                printer.addImage(config, output.toByteArray());
                bitmap.recycle();
            }
        } catch (Exception ignore) {
        }
    }

    private void addBarCode(NativePrinterGenerated.TicketOriginRowContentEntry originRow) {
        try {
            // Barcodes use one fixed alignment, bar width and height; only the row text varies.
            Bundle config = new Bundle();
            config.putInt("align", 1);
            config.putInt("width", 4);
            config.putInt("height", 60);
            printer.addBarCode(config, originRow.getText());
        } catch (Exception ignore) {
        }
    }

    @Nullable
    public static synchronized AbsPrinter<CustomParseTicketContent> syncGetPrinter(@Nullable Context context) {
        if (context == null) {
            return null;
        }
        long startTime = System.currentTimeMillis();
        //获取打印设备
        LinkedBlockingQueue<Pair<Boolean, PrinterDevice>> blockingDeque = new LinkedBlockingQueue<>();
        Intent serviceIntent = new Intent("com.alleno.device_service");
        // setPackage makes the intent explicit; recent Android versions reject bindService calls
        // on implicit service intents.
        serviceIntent.setPackage("com.alleno.deviceservice");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    DeviceService deviceService = DeviceService.Stub.asInterface(service);
                    PrinterDevice printer = PrinterDevice.Stub.asInterface(deviceService.getService());
                    if (printer != null) {
                        // Every path through onServiceConnected offers exactly one pair, so the
                        // waiting thread learns of success or failure without sitting out the
                        // timeout.
                        blockingDeque.offer(new Pair<>(true, printer));
                    } else {
                        blockingDeque.offer(new Pair<>(false, null));
                    }
                } catch (Exception e) {
                    blockingDeque.offer(new Pair<>(false, null));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        // 直接在主线程中调用 bindService
        new Handler(Looper.getMainLooper()).post(() -> {
            // A false return means no binding was made, so failure is signalled immediately
            // instead of after the timeout.
            if (!context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
                blockingDeque.offer(new Pair<>(false, null));
            }
        });
        // 等待 Binder 连接
        Pair<Boolean, PrinterDevice> result = null;
        try {
            // A null result here means a timeout or an interrupt, and both are treated as failure.
            result = blockingDeque.poll(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignore) {

        }

        AbcHandsetAidlPrinter printer = null;

        if (result != null && result.first) {
            if (result.second != null) {
                // The printer keeps the same connection it was bound with; its release later
                // unbinds that connection.
                printer = new AbcHandsetAidlPrinter(result.second, connection);
            }
        }
        if (printer == null) {
            // Nothing else would release this binding: the unbind is posted after the bind above.
            new Handler(Looper.getMainLooper()).post(() -> context.unbindService(connection));
        }
        LogUtil.logI(AbcHandsetAidlPrinter.class.getSimpleName(), "syncInit end: " + (printer == null) + "  " + "t:" +
                (System.currentTimeMillis() - startTime));
        return printer;
    }
}
