/*
 * Drives a scale that talks serial over USB through a UsbDeviceConnector, on top of the loop-read
 * base class. open() releases earlier state and registers this object for permission callbacks. If
 * the device is present but not yet permitted, it asks for permission and blocks for up to five
 * seconds on a one-slot queue that onPermissionRequestResult fills. After that it opens the USB
 * connection, gets a serial stub, opens the serial port, and only then starts the base loop; a
 * failure at any step releases everything. Reads go through the stub, and a read failure also
 * releases. The scale matches a channel entry by native device id, or by both USB product and
 * vendor id.
 */
package com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.impl.usbserial;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.AbsElectronicScale;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.impl.AbsLoopReadElectronicScale;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeElectronicScaleGenerated;
import com.fenvetix.cashier.hardware.channel.serial.SerialManager;
import com.fenvetix.cashier.hardware.channel.serial.UsbDeviceConnector;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * usb串口电子秤
 */
public class UsbElectronicScale extends AbsLoopReadElectronicScale implements SerialManager.OnUsbDevicePermissionRequestListener {
    /**
     * for usb connection
     */
    @NonNull
    private final UsbDeviceConnector deviceConnector;

    /**
     * for usb serial connection
     */
    @Nullable
    private UsbDeviceConnector.SerialPortStub serialPortStub;

    /**
     * The connector is kept for the scale's whole life; only the serial stub is created and
     * dropped on each open and release.
     */
    public UsbElectronicScale(@NonNull UsbDeviceConnector usbDeviceConnector, @NonNull AbsElectronicScale.ElectronicScaleListener scaleStatusCallback) {
        super(scaleStatusCallback);
        this.deviceConnector = usbDeviceConnector;
    }

    @NonNull
    @Override
    protected String deviceName() {
        return deviceConnector.getDeviceName();
    }

    @Override
    protected boolean healthyCheck() {
        // Requires USB permission, an opened serial stub and a live base heartbeat; a failed read
        // nulls the stub, so the scale turns unhealthy.
        return deviceConnector.hasPermission() && serialPortStub != null && isHeartBeating();
    }

    @Override
    public boolean isEqual(NativeElectronicScaleGenerated.ElectronicScaleChannelEntry electronicScaleChannelEntry) {
        String productId = electronicScaleChannelEntry.getUsbProductId();
        // Null ids become empty strings so the equals calls below cannot be called on null.
        productId = productId == null ? "" : productId;
        String vendorId = electronicScaleChannelEntry.getUsbVendorId();
        vendorId = vendorId == null ? "" : vendorId;
        // Two ways to match: the same native device id, or both the product id and the vendor id
        // equal to the connector's.
        return electronicScaleChannelEntry.getNativeDeviceId().equals(this.deviceConnector.getDeviceId()) || (productId.equals(this.deviceConnector.getProductId()) && vendorId.equals(this.deviceConnector.getVendorId()));
    }

    @Override
    protected boolean isExist() {
        return deviceConnector.isExist();
    }

    //============================= 同步请求usb权限 ==================================================================================================
    @Nullable
    private LinkedBlockingQueue<Boolean> permissionResultCall;

    /**
     * Blocks the caller until the permission callback answers or five seconds pass; a timeout or
     * an interrupt counts as denied.
     */
    private boolean syncRequestPermission() {
        deviceConnector.requestPermission();
        boolean permissionResult = false;
        try {
            // Capacity one, so each request holds a single answer.
            if (permissionResultCall == null) permissionResultCall = new LinkedBlockingQueue<>(1);
            // poll returns null on timeout, and permissionResult then stays false.
            Boolean poll = permissionResultCall.poll(5L, TimeUnit.SECONDS);
            if (poll != null) permissionResult = poll;
            if (!permissionResult) LogUtil.logE(LogTag, deviceName() + "-" + deviceId() + "");
        } catch (InterruptedException e) {
            LogUtil.logE(LogTag, deviceName() + "-" + deviceId() + "");
        } finally {
            // Dropping the queue makes callbacks that arrive after the wait do nothing, because of
            // the null check in onPermissionRequestResult.
            if (permissionResultCall != null) {
                permissionResultCall.clear();
                permissionResultCall = null;
            }
        }
        return permissionResult;
    }

    @Override
    public void onPermissionRequestResult(boolean granted) {
        // Only the first answer fits the one-slot queue; add on a full queue throws
        // IllegalStateException.
        if (permissionResultCall != null) permissionResultCall.add(granted);
    }
    //============================= 同步请求usb权限 ==================================================================================================

    @Nullable
    @Override
    protected byte[] onceReadScale() {
        if (serialPortStub != null) {
            try {
                // On any exception the connection and stub are released and null is returned,
                // which ends health until the next open.
                return serialPortStub.read(100);
            } catch (Exception exception) {
                release();
                return null;
            }
        } else {
            release();
            return null;
        }
    }

    @Override
    protected final synchronized boolean open() {
        // Order matters: release() clears the permission listener, so it has to be registered
        // again afterwards, or the permission answer would never reach the waiting queue.
        this.release();
        deviceConnector.setPermissionRequestListener(this);
        boolean permission;
        permission = deviceConnector.hasPermission();
        LogUtil.logI(LogTag, "has permission：" + permission);
        // Permission is only requested while the device is still attached; otherwise open fails at
        // once.
        if (!permission && deviceConnector.isExist()) {
            permission = syncRequestPermission();
            LogUtil.logI(LogTag, "permission req：" + permission);
        }

        if (permission) {
            permission = deviceConnector.openConnection(2);
            LogUtil.logI(LogTag, "open connect：" + permission);
        }

        if (permission) {
            serialPortStub = deviceConnector.asSerialDevice();
            permission = serialPortStub != null;
            LogUtil.logI(LogTag, "as serial success：" + permission);
        }

        // Each step runs only if every earlier one succeeded, so permission ends up true only when
        // the whole chain worked.
        if (permission) {
            permission = serialPortStub.openSerial();
            LogUtil.logI(LogTag, "open serial：" + permission);
        }

        if (permission) return super.open();
        // Undoes whatever partial steps succeeded and unregisters the listener.
        release();
        return false;
    }

    @Override
    protected void release() {
        super.release();
        // The connection is closed only if it is open, and the stub is released separately and
        // then nulled.
        if (deviceConnector.isConnectionOpened()) deviceConnector.closeConnection();
        deviceConnector.setPermissionRequestListener(null);
        if (serialPortStub != null) serialPortStub.release();
        serialPortStub = null;
    }

    /**
     * 除皮
     */
    @Override
    protected boolean scaleTare() {
        // Tare and zero only need the USB connection to be open, not the serial stub.
        if (deviceConnector.isConnectionOpened()) {
            deviceConnector.write(new byte[]{});
            LogUtil.logI(LogTag, "");
            return true;
        }
        return false;
    }

    /**
     * 清零
     */
    @Override
    protected boolean scaleZero() {
        if (deviceConnector.isConnectionOpened()) {
            deviceConnector.write(new byte[]{});
            LogUtil.logI(LogTag, "");
            return true;
        }
        return false;
    }
}
