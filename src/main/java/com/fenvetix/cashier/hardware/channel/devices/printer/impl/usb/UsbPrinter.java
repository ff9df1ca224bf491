/*
 * Drives a printer over USB through a connector. Before each job, preprocess makes sure USB
 * permission is held. If it is not, it asks for it and blocks for up to five seconds, then opens a
 * printer-class connection when none is open. After that, startPrint writes the bytes straight to
 * the connector. Permission answers arrive in onPermissionRequestResult and reach the waiting
 * thread through a one-slot queue that exists only while syncRequestPermission runs.
 */
package com.fenvetix.cashier.hardware.channel.devices.printer.impl.usb;

import android.hardware.usb.UsbConstants;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvetix.cashier.hardware.channel.devices.printer.AbsPrinter;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterConnectType;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterProtocol;
import com.fenvetix.cashier.hardware.channel.pigeon.NativePrinterGenerated;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeSerialDeviceGenerated;
import com.fenvetix.cashier.hardware.channel.serial.SerialManager;
import com.fenvetix.cashier.hardware.channel.serial.UsbDeviceConnector;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UsbPrinter extends AbsPrinter<byte[]> implements SerialManager.OnUsbDevicePermissionRequestListener {

    @NonNull
    private final UsbDeviceConnector usbDeviceConnector;

    /**
     * Non-null only while syncRequestPermission waits; volatile so the listener thread sees the
     * queue the waiting thread created, and while it is null an answer is dropped.
     */
    @Nullable
    private volatile LinkedBlockingQueue<Boolean> permissionResultCall;

    public UsbPrinter(@NonNull UsbDeviceConnector usbDeviceConnector, PrinterProtocol printerProtocol) {
        super(PrinterConnectType.USB,printerProtocol);
        this.usbDeviceConnector = usbDeviceConnector;
        // Registers this printer for permission answers from the connector; release removes the
        // registration again.
        usbDeviceConnector.setPermissionRequestListener(this);
    }

    @Override
    protected void closeIoConnection() {
        // The base class closes its resources first, then the USB connection, so the next
        // preprocess finds it closed and reopens it.
        super.closeIoConnection();
        this.usbDeviceConnector.closeConnection();
    }

    @Override
    protected NativeSerialDeviceGenerated.SerialDeviceChannelEntry convertFlutterChannelEntry() {
        NativeSerialDeviceGenerated.SerialDeviceChannelEntry serialDeviceChannelEntry = super.convertFlutterChannelEntry();
        // Adds the USB identity of the connector to the entry built by the base class.
        serialDeviceChannelEntry.setSerialNumber(usbDeviceConnector.getDeviceSn());
        serialDeviceChannelEntry.setUsbPath(usbDeviceConnector.getUsbPath());
        serialDeviceChannelEntry.setProductId(usbDeviceConnector.getProductId());
        serialDeviceChannelEntry.setVendorId(usbDeviceConnector.getVendorId());
        return serialDeviceChannelEntry;
    }

    @NonNull
    @Override
    protected String deviceId() {
        return usbDeviceConnector.getDeviceId();
    }

    @NonNull
    @Override
    protected String deviceName() {
        return usbDeviceConnector.getDeviceName();
    }

    @Override
    protected boolean healthyCheck() {
        //健康查询成功表示已获取usb读写权限
        boolean hasPermission = this.usbDeviceConnector.hasPermission();
        LogUtil.logI(LogTag,usbDeviceConnector.getDeviceId() + ":healthyCheck " + hasPermission);
        // Reports permission only; it does not check whether the connection is open.
        return hasPermission;
    }

    @Override
    public boolean isEqual(NativePrinterGenerated.PrinterChannelEntry entry) {
        // A non-empty matching serial number decides at once; otherwise, even when the serials
        // differ, both product id and vendor id must equal the connector's.
        if(!TextUtils.isEmpty(entry.getDeviceSn()) && entry.getDeviceSn().equals(this.usbDeviceConnector.getDeviceSn())){
            return true;
        }
        return entry.getProductId().equals(this.usbDeviceConnector.getProductId()) && entry.getVendorId().equals(this.usbDeviceConnector.getVendorId());
    }

    @Override
    protected boolean isExist() {
        return usbDeviceConnector.isExist();
    }

    @Override
    public void onPermissionRequestResult(boolean granted) {
        // Reads the field once, so a reset to null by the waiting thread cannot fall between the
        // check and the add.
        LinkedBlockingQueue<Boolean> call = permissionResultCall;
        if(call != null){
            call.add(granted);
        }
    }

    @Override
    public void openCashBox(String sessionId) {
        LogUtil.logI(LogTag,"发送打印钱箱指令！");
        // 钱箱脉冲指令：ESC p 0 60 255
        byte[] openCahsBox = {(byte) 27, (byte) 112, (byte) 0, (byte) 60, (byte) 255};

        immediatePrint(openCahsBox, sessionId);
    }

    @Override
    protected void release() {
        // Detaches the listener before the base release, so later permission answers no longer
        // reach this object.
        this.usbDeviceConnector.setPermissionRequestListener(null);
        super.release();
    }

    /**
     * 请求usb权限，并阻塞等待结果，最多等待5秒
     */
    public boolean syncRequestPermission() {
        boolean result = false;
        try {
            if (this.permissionResultCall == null) {
                // Capacity one holds the single answer that the poll below takes.
                this.permissionResultCall = new LinkedBlockingQueue<>(1);
            }
            // Asked once the queue is there, so an answer that comes at once is kept.
            this.usbDeviceConnector.requestPermission();
            // A timeout yields null, which is handled like a refusal.
            Boolean acquirePermissionIsSuccess = this.permissionResultCall.poll(5, TimeUnit.SECONDS);
            if (acquirePermissionIsSuccess != null && acquirePermissionIsSuccess) {
                result = true;
            } else {
                LogUtil.logE(LogTag,deviceName() + "-" + deviceId() + " usb权限申请被拒绝！");
            }
        } catch (InterruptedException e) {
            LogUtil.logE(LogTag,deviceName() + "-" + deviceId() + "usb权限申请阻塞被打断！");
            // Restores the interrupt flag that the interrupted poll cleared; result stays false.
            Thread.currentThread().interrupt();
        } finally {
            // Dropping the queue on every exit means an answer that arrives after a timeout finds
            // no queue instead of being read by the next request.
            if (this.permissionResultCall != null) {
                this.permissionResultCall.clear();
                this.permissionResultCall = null;
            }
        }
        return result;
    }

    @Override
    protected synchronized boolean preprocess(@Nullable byte[] data) {
        boolean result = false;
        //获取usb访问权限
        if(this.usbDeviceConnector.hasPermission()){
            result = true;
        }else{
            result = this.syncRequestPermission();
        }
        //构建usb数据连接
        if(result){
            if(!usbDeviceConnector.isConnectionOpened()){
                result = usbDeviceConnector.openConnection(UsbConstants.USB_CLASS_PRINTER);
                if(!result){
                    LogUtil.logE(LogTag,deviceId() + "usb数据连接打开失败！");
                }
            }
        }
        return result;
    }

    /***************以下真正往打印机写数据行为****************/

    @Override
    protected boolean startPrint(byte[] data) {
        // Returns the connector's write result unchanged.
        return this.usbDeviceConnector.write(data);
    }

}
