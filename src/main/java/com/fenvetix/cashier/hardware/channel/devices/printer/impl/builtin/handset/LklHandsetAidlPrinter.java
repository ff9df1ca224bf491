/*
 * Drives a built-in handset printer through an Android bound service over AIDL, taking ticket rows
 * that are already parsed into typed entries. The blocking factory resolves the implicit service
 * intent to exactly one explicit component, binds it, and fetches the printer binder from the
 * service manager. It wraps that binder with its connection, which the instance later unbinds in
 * release. preprocess rebinds through the factory when isExist reports the printer gone.
 * startPrint groups consecutive text rows into batches and sends images, barcodes and QR codes as
 * separate remote calls in row order.
 */
package com.fenvetix.cashier.hardware.channel.devices.printer.impl.builtin.handset;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config.Limits;
import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.devices.printer.AbsPrinter;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterConnectType;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterProtocol;
import com.fenvetix.cashier.hardware.channel.pigeon.NativePrinterGenerated;
import com.fenvetix.cashier.hardware.channel.utils.BitmapUtil;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;
import com.lkl.cloudpos.mdx.aidl.printer.AidlPrinter;
import com.lkl.cloudpos.mdx.aidl.printer.AidlPrinterListener;
import com.lkl.cloudpos.mdx.aidl.printer.PrintItemObj;

import mdxaidl.ServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 内置打印机
 */
public class LklHandsetAidlPrinter extends AbsPrinter<AbsPrinter.CustomParseTicketContent> {
    //-------------------------------设备连接相关---------------------------------------------------
    @NonNull
    private AidlPrinter printer;

    /**
     * Not final because preprocess replaces it together with printer on a rebind, so both always
     * come from the same binding.
     */
    @NonNull
    private ServiceConnection serviceConnection;

    public LklHandsetAidlPrinter(@NonNull AidlPrinter printer, @NonNull ServiceConnection serviceConnection) {
        // The protocol is fixed to CUSTOMPARSE here, and the final no-op setPrinterProtocol keeps
        // it that way.
        super(PrinterConnectType.BUILTIN, PrinterProtocol.CUSTOMPARSE);
        this.printer = printer;
        this.serviceConnection = serviceConnection;
    }

    @Override
    public final void setPrinterProtocol(@NonNull PrinterProtocol printerProtocol) {

    }

    /**
     * Turns the implicit service intent into an explicit one that names the single matching
     * service. It returns null when zero or several services match, and syncGetPrinter then gives
     * up. If the package manager query throws, the implicit intent comes back unchanged and the
     * bind goes ahead with it.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        try {
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resolveInfoList = pm.queryIntentServices(implicitIntent, 0);
            // Make sure only one match was found
            if (resolveInfoList.size() != 1) {
                return null;
            }
            // Get component info and create ComponentName
            ResolveInfo serviceInfo = resolveInfoList.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);
            // Create a new intent.
            Intent explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
            return explicitIntent;
        } catch (Exception ignore) {
            return implicitIntent;
        }

    }

    /**
     * Null and empty text are caught first by isEmpty; any unrecognised text also yields LEFT.
     */
    private PrintItemObj.ALIGN getALign(@Nullable String align) {
        if (TextUtils.isEmpty(align)) {
            return PrintItemObj.ALIGN.LEFT;
        } else if ("left".equalsIgnoreCase(align)) {
            return PrintItemObj.ALIGN.LEFT;
        } else if ("right".equalsIgnoreCase(align)) {
            return PrintItemObj.ALIGN.RIGHT;
        } else if ("center".equalsIgnoreCase(align)) {
            return PrintItemObj.ALIGN.CENTER;
        }
        return PrintItemObj.ALIGN.LEFT;
    }


    /**
     * Resolves and binds the service, then blocks the caller for up to 500 ms while waiting for
     * the printer binder. A null context, no unique service match, a failed bind, a missing
     * binder, an exception or a timeout all give null. The bind and its callback run on the main
     * looper, so a call from the main thread always times out.
     */
    @Nullable
    synchronized public static AbsPrinter<CustomParseTicketContent> syncGetPrinter(@Nullable Context context) {
        if (context == null) return null;
        long start = System.currentTimeMillis();


        LinkedBlockingQueue<Pair<Boolean, AidlPrinter>> blockingDeque = new LinkedBlockingQueue<>();

        Intent intent = new Intent();
        intent.setPackage("com.lkl.cloudpos.mdxservice");
        intent.setAction("lkl_cloudpos_mdx_service");
        intent = createExplicitFromImplicitIntent(context, intent);
        if (intent == null) {
            return null;
        }

        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    ServiceManager serviceManager = ServiceManager.ServiceManagerStub.asInterface(service);
                    // This manager's getService takes no id; a null printer binder is queued as a
                    // failure.
                    AidlPrinter aidlPrinter = AidlPrinter.AidlPrinterStub.asInterface(serviceManager.getService());
                    if (aidlPrinter != null) {
                        blockingDeque.offer(new Pair<>(true, aidlPrinter));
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
        // A copy is needed because intent was reassigned above, and a lambda may only capture
        // effectively final locals.
        Intent finalIntent = new Intent(intent);
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean result = context.bindService(finalIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (!result) {
                blockingDeque.offer(new Pair<>(false, null));
            }
        });

        Pair<Boolean, AidlPrinter> poll = null;
        try {
            // An interrupt is swallowed and treated as a timeout.
            poll = blockingDeque.poll(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignore) {

        }
        AbsPrinter result = null;
        // With a valid binder the new instance owns the connection; release or a later rebind must
        // unbind it.
        if (poll != null && poll.first && poll.second != null) {
            result = new LklHandsetAidlPrinter(poll.second, serviceConnection);
        } else {
            // Nothing else would release this binding: the unbind is posted after the bind above.
            new Handler(Looper.getMainLooper()).post(() -> context.unbindService(serviceConnection));
        }

        LogUtil.logI(LklHandsetAidlPrinter.class.getSimpleName(), "syncInit end: " + (result == null) + "  t:" + (System.currentTimeMillis() - start));

        return result;
    }

    @Override
    @NonNull
    protected String deviceName() {
        return "星桥内置打印机";
    }

    @Override
    protected boolean healthyCheck() {
        try {
            // A non-zero status is only logged; the method returns true in every case, including a
            // remote exception.
            int status = printer.queryStatus();
            if (status != 0) {
                LogUtil.logE(LogTag, "not healthy-state:" + printer.queryStatus());
            }
        } catch (RemoteException e) {
            LogUtil.logE(LogTag, "healthyCheck getPrinterState，exception！");
        }
        return true;
    }

    /**
     * 判断设备是否匹配
     */
    @Override
    public boolean isEqual(NativePrinterGenerated.PrinterChannelEntry targetDevice) {
        // Matches by native device id only.
        return this.deviceId().equals(targetDevice.getNativeDeviceId());
    }

    /**
     * False when the status equals Limits.printerAbsentStatus or the query throws.
     */
    @Override
    protected boolean isExist() {
        try {
            return printer.queryStatus() != Limits.printerAbsentStatus;
        } catch (RemoteException e) {
            LogUtil.logE(LogTag, "isExist getPrinterState，exception！");
        }
        return false;
    }

    @Override
    protected void release() {
        super.release();
        // Unbinds the currently held connection; without a plugin context the binding stays.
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
            // syncGetPrinter only returns this class or null. On null the current printer and
            // connection stay in place; otherwise the old connection is unbound first.
            LklHandsetAidlPrinter temp = (LklHandsetAidlPrinter) LklHandsetAidlPrinter.syncGetPrinter(HardwareChannelPlugin.getContext());
            // Unbinding happens before the swap, while the old connection is still referenced.
            if (temp != null) {
                HardwareChannelPlugin.getContext().unbindService(this.serviceConnection);
                this.printer = temp.printer;
                this.serviceConnection = temp.serviceConnection;
            }

            LogUtil.logE(LogTag, "重新获绑定打印机，是否可用:" + healthyCheck());
        }
        // Because healthyCheck always returns true, preprocess succeeds even when the rebind
        // failed and the old binder is still in place.
        return healthyCheck();
    }


    @Override
    protected boolean startPrint(CustomParseTicketContent data) {
        // Pending text items; after each flush the list is replaced rather than cleared, so a list
        // already handed to printItems is never changed.
        List<PrintItemObj> itemObjs = new ArrayList<>();
        // Completion and error callbacks are ignored, so success below only means that every
        // remote call returned without throwing.
        AidlPrinterListener.AidlPrinterListenerStub listener = new AidlPrinterListener.AidlPrinterListenerStub() {
            @Override
            public void onPrintFinish() {

            }

            @Override
            public void onError(int arg0) {

            }
        };
        try {
            for (NativePrinterGenerated.TicketOriginRowContentEntry ticketRow : data.ticketRows) {
                int type = ticketRow.getType().intValue();

                // Any non-text row first flushes the pending text, which keeps print order. For
                // example, rows text, text, feed 2, text give one call with two lines, then a
                // batch of two blank lines plus the last text, which the final flush sends.
                if (type != 0 && !itemObjs.isEmpty()) {
                    printer.printItems(itemObjs, listener);
                    itemObjs = new ArrayList<>();
                }

                // Font size defaults to 14 and the reverse flag to false when the row lacks a
                // value.
                int fontSize = ticketRow.getImgWidth() != null ? ticketRow.getImgWidth().intValue() : 14;
                boolean isReverse = ticketRow.getBold() != null ? ticketRow.getBold() : false;

                switch (type) {
                    case 0:
                        itemObjs.add(new PrintItemObj(ticketRow.getText(), fontSize, isReverse, getALign(ticketRow.getAlign())));
                        break;
                    case 1:
                        Bitmap bitmap = BitmapUtil.getBitmap(ticketRow);
                        if(bitmap != null) {
                            int w = bitmap.getWidth();
                            int h = bitmap.getHeight();
                            // centre the image on a 384-dot line
                            int left = (384 - w) / 2;
                            // A null bitmap skips the row with nothing printed; for a width of 300
                            // the left offset is 42.
                            printer.printBitmap(left,w,h,bitmap,listener);
                        }
                        break;
                    case 2:
                        // Barcode text goes through printText with fixed arguments; only the text
                        // comes from the row.
                        printer.printText(-1, 80, 18, 67, ticketRow.getText(), listener);
                        break;
                    case 3:
                        // The QR image is generated at 300 by 300 and placed at 42, which is (384
                        // - 300) / 2, the same centring as for images.
                        printer.printBitmap(42, 300, 300, BitmapUtil.createQRImage(ticketRow.getText(), 300, 300), listener);
                        break;
                    case 100:
                        if (ticketRow.getFeedNum() != null) {
                            // Each feed line becomes a two-space text item in the text batch,
                            // using the row's font size and alignment; a null feed count adds
                            // nothing.
                            for (int i = 0; i < ticketRow.getFeedNum(); i++) {
                                itemObjs.add(new PrintItemObj("  ", fontSize, isReverse, getALign(ticketRow.getAlign())));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            // The final flush sends text left after the last row, including blank feed lines.
            if (!itemObjs.isEmpty()) {
                printer.printItems(itemObjs, listener);
            }

        } catch (Exception e) {
            // Any failure, including a null row type, returns false; calls already sent before it
            // are not undone.
            LogUtil.logE(LogTag, "打印失败:" + e);
            return false;
        }
        return true;
    }
}
