/*
 * Wraps one Android USB device for raw bulk I/O and, optionally, for USB-serial access. The
 * UsbManager is reached through the SerialManager held by HardwareChannelPlugin, and callers treat
 * a missing manager as failure or as a no-op. The permission flow goes through requestPermission,
 * which registers this object with SerialManager, and then onPermissionRequestResult, which
 * unregisters it and passes the result on. openConnection must succeed before readDirectly, write
 * or SerialPortStub.openSerial can work, because they use the connection it stores;
 * closeConnection clears that shared state.
 */
package com.fenvetix.cashier.hardware.channel.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

import java.io.IOException;

/**
 * 连接和控制具体USB设备
 */
public class UsbDeviceConnector implements SerialManager.OnUsbDevicePermissionRequestListener {
    private final String LogTag = UsbDeviceConnector.class.getSimpleName();
    @NonNull
    private final UsbDevice usbDevice;
    @Nullable
    private UsbDeviceConnection usbDeviceConnection;
    @Nullable
    private SerialManager.OnUsbDevicePermissionRequestListener permissionRequestListener;
    @Nullable
    private UsbEndpoint usbOutStreamEndpoint;
    @Nullable
    private UsbEndpoint usbInputStreamEndpoint;

    /**
     * 实例化一个与安卓usbManager管理的connector
     *
     * @param usbDevice
     */
    public UsbDeviceConnector(@NonNull UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    @Nullable
    private SerialManager getSerialManager() {
        // Whatever the plugin registry holds for SerialManager; every caller below checks for
        // null.
        return HardwareChannelPlugin.getManager(SerialManager.class);
    }

    @Nullable
    private UsbManager getUsbManager() {
        SerialManager serialManager = getSerialManager();
        if (serialManager != null) {
            return serialManager.getUsbManager();
        }
        return null;
    }

    /**
     * 查询该设备是否支持串口模式通讯，并返回串口管理器
     *
     * @return 该设备的串口管理器，如果查询不到的话，则为null
     */
    public @Nullable
    SerialPortStub asSerialDevice() {
        // Only the first port of a matched driver is used; no driver or no ports gives null.
        final UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(usbDevice);
        if (driver != null &&
                driver.getPorts() != null &&
                !driver.getPorts().isEmpty()) {
            return new SerialPortStub(driver.getPorts().get(0));
        }
        return null;
    }

    /**
     * 关闭连接的设备
     */
    public void closeConnection() {
        // Unregistering here means a permission result that is still pending no longer reaches
        // this connector.
        final SerialManager serialManager = getSerialManager();
        if (serialManager != null) {
            serialManager.removePermissionRequestListener(this);
        }
        if (usbDeviceConnection != null) {
            usbDeviceConnection.close();
        }
        // Clearing the endpoints makes isConnectionOpened return false until the next successful
        // openConnection.
        usbOutStreamEndpoint = null;
        usbInputStreamEndpoint = null;
        usbDeviceConnection = null;
    }

    /**
     * Returns a unique identification string for this usb device.
     *
     * @return device Id
     */
    public @NonNull
    String getDeviceId() {
        // Example: vendor 1234, product 5678 and system device id 1002 give "1234-5678-1002".
        return getVendorId() + "-" + getProductId() + "-" + usbDevice.getDeviceId();
    }

    /**
     * 获取USB设备名称
     *
     * @return 由安卓返回的usb设备名称
     */
    public @NonNull
    String getDeviceName() {
        String deviceName = usbDevice.getProductName();
        // Fallback chain: product name, then manufacturer, then the system path, so the result is
        // never empty when a path exists.
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = usbDevice.getManufacturerName();
        }
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = getUsbPath();
        }
        return deviceName;
    }

    /**
     * 返回该usb设备序列号
     *
     * @return 经过尝试获取到的序列号序列值，有可能获取不到，则返回null
     */
    public @Nullable
    String getDeviceSn() {
        String sn = null;
        try {
            // Any exception, such as a SecurityException when permission is missing, is swallowed
            // and leaves sn null.
            sn = usbDevice.getSerialNumber();
        } catch (Exception ignore) {
        }
        return sn;
    }

    /**
     * 获取该设备生产商
     *
     * @return 由安卓返回的设备生产商
     */
    public @Nullable
    String getManufacturerName() {
        return usbDevice.getManufacturerName();
    }

    /**
     * 返回该设备的详细类型id
     *
     * @return 由安卓返回的productId
     */
    public @NonNull
    String getProductId() {
        // Decimal string form of the numeric id.
        return usbDevice.getProductId() + "";
    }

    /**
     * 返回该设备型号名称
     *
     * @return 由安卓返回的产品型号
     */
    public @Nullable
    String getProductName() {
        return usbDevice.getProductName();
    }

    /**
     * 返回该设备在系统中唯一的系统路径信息
     *
     * @return 设备的sys路径名称
     */
    public @NonNull
    String getUsbPath() {
        return usbDevice.getDeviceName();
    }

    /**
     * 返回该设备的厂商id
     *
     * @return 返回由安卓返回的vendorId
     */
    public @NonNull
    String getVendorId() {
        // Decimal string form of the numeric id.
        return usbDevice.getVendorId() + "";
    }

    /**
     * 查询该设备是否已经申请了权限
     *
     * @return 是否存在权限
     */
    public boolean hasPermission() {
        final UsbManager usbManager = getUsbManager();
        if (usbManager != null) {
            // Reports false rather than failing when no UsbManager is available.
            return usbManager.hasPermission(usbDevice);
        }
        return false;
    }

    /**
     * 查询该设备是否已经打开连接
     *
     * @return 是否连接
     */
    public boolean isConnectionOpened() {
        return usbDeviceConnection != null && usbOutStreamEndpoint != null && usbInputStreamEndpoint != null;
    }

    /**
     * 该设备是否仍在已连接的usb设备中
     *
     * @return 是否存在
     */
    public boolean isExist() {
        final UsbManager usbManager = getUsbManager();
        final SerialManager serialManager = getSerialManager();

        boolean contains = false;
        // The do/while(false) lets break skip the scan when either manager is missing.
        do {
            if (usbManager == null || serialManager == null) {
                break;
            }
            for (UsbDeviceConnector connector : serialManager.getAllConnectedUsbDevices(false)) {
                // Devices are matched by system path, not by getDeviceId.
                if (connector.getUsbPath().equals(getUsbPath())) {
                    contains = true;
                    break;
                }
            }
        } while (false);
        LogUtil.logI(LogTag, getDeviceId() + "是否存在:" + contains);
        return contains;
    }

    @Override
    public void onPermissionRequestResult(boolean hasPermission) {
        LogUtil.logI(LogTag, getDeviceId() + "权限申请结果: " + hasPermission);
        SerialManager serialManager = getSerialManager();
        if (serialManager != null) {
            // Unregisters first, so each request yields at most one callback through this
            // connector.
            serialManager.removePermissionRequestListener(this);
        }
        if (permissionRequestListener != null) {
            permissionRequestListener.onPermissionRequestResult(hasPermission);
        }
    }

    /**
     * 打开设备连接
     *
     * @param interfaceClass 优先使用的接口类型
     * @return 是否已打开连接
     */
    public boolean openConnection(int interfaceClass) {
        final UsbManager usbManager = getUsbManager();
        if (usbManager == null) {
            return false;
        }
        final int interfaceCount = usbDevice.getInterfaceCount();

        UsbInterface usbInterface = null;
        // The loop does not break, so the last matching interface wins. For example, classes [2,
        // 10, 10] with interfaceClass 10 select index 2.
        for (int i = 0; i < interfaceCount; ++i) {
            if (usbDevice.getInterface(i).getInterfaceClass() == interfaceClass) {
                usbInterface = usbDevice.getInterface(i);
            }
        }
        // With no match, interface 0 is used; a device with no interfaces leaves usbInterface
        // null.
        if (usbInterface == null && interfaceCount > 0) {
            usbInterface = usbDevice.getInterface(0);
        }

        // Clears any earlier connection and endpoints before new endpoints are assigned, so old
        // and new values never mix.
        closeConnection();        // 最多只能打开一个连接

        if (usbInterface != null) {
            final int endpointCount = usbInterface.getEndpointCount();
            for (int i = 0; i < endpointCount; ++i) {
                final UsbEndpoint ep = usbInterface.getEndpoint(i);
                // Only bulk endpoints count. If several share a direction, the last one found is
                // kept.
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        // from host to device
                        usbOutStreamEndpoint = ep;
                    } else if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        // from device to host
                        usbInputStreamEndpoint = ep;
                    }
                }
            }
        }

        if (usbOutStreamEndpoint != null && usbInputStreamEndpoint != null) {
            // openDevice can return null, for example without permission; isConnectionOpened then
            // fails and the state is cleared below.
            usbDeviceConnection = usbManager.openDevice(usbDevice);
        }

        if (isConnectionOpened() && usbDeviceConnection != null) {
            // Passing true forces the claim by detaching any kernel driver bound to the interface.
            usbDeviceConnection.claimInterface(usbInterface, true);
        } else {
            closeConnection();
        }

        return isConnectionOpened();
    }

    /**
     * 向设备读取数据
     *
     * @return 读到的数据，没有读到时为null
     */
    public @Nullable
    byte[] readDirectly() {
        if (usbDeviceConnection == null || usbInputStreamEndpoint == null) {
            return null;
        }

        try {
            // Reads at most 128 bytes with a 500 ms timeout and returns a copy trimmed to readLen.
            // A result of 0, a negative result or any exception yields null.
            byte[] readBytes = new byte[128];
            int readLen = usbDeviceConnection.bulkTransfer(usbInputStreamEndpoint, readBytes, 128,
                    500);

            if (readLen > 0) {
                byte[] ret = new byte[readLen];
                System.arraycopy(readBytes, 0, ret, 0, readLen);
                return ret;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 向系统申请该usb设备的权限。
     */
    public void requestPermission() {
        LogUtil.logI(LogTag, getDeviceId() + "：发起权限申请");
        final SerialManager serialManager = getSerialManager();

        // The listener is registered only when SerialManager reports that the request was started;
        // the answer arrives later through onPermissionRequestResult.
        if (serialManager != null && serialManager.requestPermission(usbDevice)) {
            LogUtil.logI(LogTag, getDeviceId() + "：权限申请发起成功，等待授权");
            serialManager.addPermissionRequestListener(this);
        }
    }

    /**
     * 设置该设备的权限申请流程中的监听器
     *
     * @param permissionRequestListener
     */
    public void setPermissionRequestListener(
            @Nullable SerialManager.OnUsbDevicePermissionRequestListener permissionRequestListener) {
        this.permissionRequestListener = permissionRequestListener;
    }

    public boolean write(@NonNull byte[] sendData) {
        boolean writeOut = false;
        // Data goes out in chunks of at most 16384 bytes. For example, 40000 bytes go as 16384,
        // 16384 and 7232.
        final int writeLen = Math.min(sendData.length, 16384);
        int offset = 0;

        int currentWriteLen = writeLen;
        int currentWriteTotal = 0;
        while (currentWriteLen > 0) {

            if (usbDeviceConnection == null) {
                break;
            }

            if (usbOutStreamEndpoint == null) {
                break;
            }

            // Timeout 0 waits without limit; a result of 0 or less stops the loop.
            int transLen = usbDeviceConnection.bulkTransfer(usbOutStreamEndpoint, sendData, offset, currentWriteLen, 0);
            if (transLen > 0) {
                offset += transLen;
                currentWriteTotal += transLen;
            } else {
                LogUtil.logE(LogTag, "usbOutputStream failed to send. curr:" + transLen
                        + "  writeLen: " + currentWriteTotal + "  allLen:" + sendData.length);
                break;
            }
            currentWriteLen = Math.min(sendData.length - offset, 16384);
        }
        // True only when every byte was sent. An empty array skips the loop and returns true, even
        // with no connection.
        writeOut = offset == sendData.length;

        return writeOut;
    }

    /**
     * 串口设备定义
     */
    public class SerialPortStub {
        @NonNull
        final UsbSerialPort usbSerialPort;

        SerialPortStub(@NonNull UsbSerialPort serialPort) {
            this.usbSerialPort = serialPort;
        }

        /**
         * 打开usb串口
         *
         * @return 是否打开成功
         */
        public boolean openSerial() {
            boolean isOpen = false;
            if (usbDeviceConnection == null) {
                return false;
            }

            try {
                // Fixed settings: 9600 baud, 8 data bits, 1 stop bit, no parity.
                usbSerialPort.open(usbDeviceConnection);
                // 波特率
                usbSerialPort.setParameters(9600, UsbSerialPort.DATABITS_8,
                        UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);

                isOpen = true;
            } catch (IOException e) {
                LogUtil.logE(LogTag, "打开usb串口称异常：" + e);
            }

            return isOpen;
        }

        /**
         * 读usb串口
         *
         * @param timeout 时间
         * @return 读到的数据
         * @throws Exception
         */
        public byte[] read(int timeout) throws Exception {
            try {
                byte[] readBytes = new byte[128];
                // Reads up to 128 bytes. It returns null when nothing arrives, and unlike
                // readDirectly it logs and rethrows exceptions.
                int readLen = usbSerialPort.read(readBytes, timeout);

                if (readLen > 0) {
                    byte[] ret = new byte[readLen];
                    System.arraycopy(readBytes, 0, ret, 0, readLen);
                    return ret;
                }
            } catch (Exception e) {
                LogUtil.logE(LogTag, "读取usb串口称异常：" + e);
                throw e;
            }
            return null;
        }

        /**
         * 释放usb串口资源
         */
        public void release() {
            try {
                // Close errors are only logged.
                usbSerialPort.close();
            } catch (IOException e) {
                LogUtil.logE(LogTag, "释放usb串口称异常：" + e);
            }
        }
    }
}
