/*
 * Bridges Android USB and serial device discovery to the plugin's generated SerialDeviceApi. The
 * constructor registers this object as the handler for incoming API calls and registers one
 * broadcast receiver for the permission action and for USB attach and detach; onRelease
 * unregisters that receiver. Attach and detach broadcasts are turned into channel entries by
 * convertUsbDeviceConnector and pushed out through a generated listener. Permission results go to
 * the most recently added listener that is a UsbDeviceConnector. Device lists come from
 * UsbManager, optionally filtered by shouldBeExcluded, and serial names come from scanning /dev.
 */
package com.fenvetix.cashier.hardware.channel.serial;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvetix.cashier.hardware.channel.AbsManagerAbility;
import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.pigeon.SerialDeviceApiSetup;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeSerialDeviceGenerated;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SerialManager extends AbsManagerAbility implements NativeSerialDeviceGenerated.SerialDeviceApi {

    /**
     * The same action string is put on the permission PendingIntent and in the receiver's filter,
     * so the system's permission reply comes back to usbAccessReceiver.
     */
    protected static final String ACTION_USB_PERMISSION = "com.fenvetix.cashier.hardware.USB_PERMISSION";

    private final String LogTag = SerialManager.class.getSimpleName();

    public SerialManager(@NonNull HardwareChannelPlugin plugin) {
        super(plugin);

        // Registers this object as the handler for the generated SerialDeviceApi calls over the
        // plugin's binary messenger; this is skipped when there is no binding.
        if (getPluginBinding() != null) {
            SerialDeviceApiSetup.setUp(getPluginBinding().getBinaryMessenger(), this);
        }

        // usbAccessReceiver is a field initializer, so although it is declared below, it is
        // already set when this runs; without an app context nothing is registered here.
        if (getAppContext() != null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            // From API 33 on the receiver is registered as not exported: the permission result
            // comes from this app's own PendingIntent and attach/detach from the system.
            if (Build.VERSION.SDK_INT >= 33) {
                getAppContext().registerReceiver(usbAccessReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getAppContext().registerReceiver(usbAccessReceiver, intentFilter);
            }
        }
    }

    /**
     * 广播接收器：处理设备的连接，拔插和权限申请回调。
     */
    private final BroadcastReceiver usbAccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {  // 权限申请

                UsbDevice usbDevice;

                if (Build.VERSION.SDK_INT >= 33) {
                    usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                } else {
                    usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                }

                // A broadcast that carries no device is dropped before any listener is told.
                if (usbDevice == null) {
                    return;
                }

                // Walks from the most recently added listener backwards and notifies only the
                // first one that is a UsbDeviceConnector. It passes that connector's own
                // hasPermission() rather than anything read from the intent; listeners of other
                // types are skipped and never notified.
                for (int i = permissionRequestListeners.size() - 1; i >= 0; i--) {
                    OnUsbDevicePermissionRequestListener listener = permissionRequestListeners.get(i);
                    if (listener instanceof UsbDeviceConnector) {
                        listener.onPermissionRequestResult(((UsbDeviceConnector) listener).hasPermission());
                        return;
                    }
                }

            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {  // USB 设备被移除的回调

                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Each detach builds a fresh UsbDeviceConnector just to read the device's fields,
                // converts it to a channel entry and sends it through a new SerialDeviceListener;
                // the reply callbacks are empty, so delivery errors are ignored.
                if (usbDevice != null && getPluginBinding() != null) {
                    UsbDeviceConnector usbDeviceConnector = new UsbDeviceConnector(usbDevice);
                    LogUtil.logI(LogTag, "onReceiveDev->detach:" + usbDeviceConnector.getUsbPath() + "  " + usbDeviceConnector.getDeviceName());
                    NativeSerialDeviceGenerated.SerialDeviceListener listener = new NativeSerialDeviceGenerated.SerialDeviceListener(getPluginBinding().getBinaryMessenger());
                    NativeSerialDeviceGenerated.SerialDeviceChannelEntry channelEntry = convertUsbDeviceConnector(usbDeviceConnector);
                    listener.onSerialDeviceDetached(channelEntry, new NativeSerialDeviceGenerated.VoidResult() {
                        @Override
                        public void error(@NonNull Throwable throwable) {

                        }

                        @Override
                        public void success() {

                        }
                    });
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {  // USB 设备附加时的回调

                // Follows the same path as detach but calls onSerialDeviceAttached; nothing is
                // sent when the plugin binding is gone.
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (usbDevice != null && getPluginBinding() != null) {
                    UsbDeviceConnector usbDeviceConnector = new UsbDeviceConnector(usbDevice);
                    LogUtil.logI(LogTag, "onReceiveDev->attach: " + usbDeviceConnector.getUsbPath() + "  " + usbDeviceConnector.getDeviceName());
                    NativeSerialDeviceGenerated.SerialDeviceListener listener = new NativeSerialDeviceGenerated.SerialDeviceListener(getPluginBinding().getBinaryMessenger());
                    NativeSerialDeviceGenerated.SerialDeviceChannelEntry channelEntry = convertUsbDeviceConnector(usbDeviceConnector);
                    listener.onSerialDeviceAttached(channelEntry, new NativeSerialDeviceGenerated.VoidResult() {
                        @Override
                        public void error(@NonNull Throwable throwable) {
                        }

                        @Override
                        public void success() {
                        }
                    });
                }
            }
        }
    };

    /**
     * Copies the connector's name, ids, serial number, manufacturer and product names and USB path
     * into a generated entry. Both the broadcast handlers and getAllUsbDeviceList use it, so the
     * other side gets one shape for listed devices and for attached or detached ones.
     */
    @NonNull
    private NativeSerialDeviceGenerated.SerialDeviceChannelEntry convertUsbDeviceConnector(@NonNull UsbDeviceConnector deviceConnector) {
        NativeSerialDeviceGenerated.SerialDeviceChannelEntry.Builder builder = new NativeSerialDeviceGenerated.SerialDeviceChannelEntry.Builder();
        builder.setName(deviceConnector.getDeviceName());
        builder.setVendorId(deviceConnector.getVendorId());
        builder.setProductId(deviceConnector.getProductId());
        builder.setSerialNumber(deviceConnector.getDeviceSn());
        builder.setManufacturerName(deviceConnector.getManufacturerName());
        builder.setProductName(deviceConnector.getProductName());
        builder.setDeviceId(deviceConnector.getDeviceId());
        builder.setUsbPath(deviceConnector.getUsbPath());
        return builder.build();
    }

    /**
     * Kept in insertion order without duplicates; the receiver reads the list from the end, so the
     * last matching listener added wins.
     */
    private final List<OnUsbDevicePermissionRequestListener> permissionRequestListeners = new ArrayList<>();


    @Nullable
    private PendingIntent permissionIntent(UsbDevice usbDevice) {

        if (getAppContext() == null) {
            return null;
        }

        // FLAG_IMMUTABLE is set on versions above 23. The device goes on the intent as
        // EXTRA_DEVICE, which the receiver reads back before notifying listeners.
        int flags = Build.VERSION.SDK_INT > 23 ? PendingIntent.FLAG_IMMUTABLE : 0;

        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.putExtra(UsbManager.EXTRA_DEVICE, usbDevice);

        return PendingIntent.getBroadcast(getAppContext(), 0, intent, flags);
    }

    /**
     * 判断USB设备是否应被排除，返回true表示排除
     *
     * @param usbDevice 设备对象
     * @return true 表示排除
     */
    private boolean shouldBeExcluded(UsbDevice usbDevice) {
        // These two fixed vendor and product id pairs are always excluded, whatever their product
        // name.
        if ((usbDevice.getVendorId() == 0x28E9 && usbDevice.getProductId() == 0x018A) || (usbDevice.getProductId() == 0x00E1 && usbDevice.getVendorId() == 0x324F)) {
            return true;
        }

        String productName = usbDevice.getProductName();

        // A device with no product name is kept. Otherwise the lower-cased name is matched by
        // substring: "USB Keyboard" becomes "usb keyboard", contains "keyboard" and is excluded.
        if (!TextUtils.isEmpty(productName)) {
            productName = productName.toLowerCase();
        } else {
            return false;
        }

        if (productName.contains("lan") ||
                productName.contains("camera") ||
                productName.contains("keyboard") ||
                productName.contains("sensor") ||
                productName.contains("disk")
        ) {
            return true;
        }
        return false;
    }

    public void addPermissionRequestListener(OnUsbDevicePermissionRequestListener listener) {
        // Adding the same listener twice has no effect, because contains() is checked first.
        if (!permissionRequestListeners.contains(listener)) {
            permissionRequestListeners.add(listener);
        }
    }

    @NonNull
    public List<UsbDeviceConnector> getAllConnectedUsbDevices(boolean isFiltered) {
        List<UsbDevice> deviceList = new ArrayList<>();
        UsbManager usbManager = getUsbManager();

        StringBuilder logs = new StringBuilder();
        StringBuilder logs4Exclude = new StringBuilder();

        if (usbManager != null) {

            HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
            deviceList.addAll(usbDeviceList.values());
            // Iterates from the end, so removing the current element never shifts an element that
            // is still to be visited.
            for (int i = deviceList.size() - 1; i >= 0; i--) {
                UsbDevice device = deviceList.get(i);
                // This connector only feeds the log lines; the returned list is built afresh from
                // the devices that survive the filter.
                UsbDeviceConnector deviceConnector = new UsbDeviceConnector(device);
                logs
                        .append("[")
                        .append(deviceConnector.getVendorId())
                        .append("-")
                        .append(deviceConnector.getProductId())
                        .append("-")
                        .append(deviceConnector.getDeviceId())
                        .append("  ")
                        .append(deviceConnector.getDeviceName())
                        .append(" ")
                        .append(deviceConnector.getUsbPath())
                        .append("] ");

                // With isFiltered false every device is kept; getAllUsbDeviceList always passes
                // true.
                if (isFiltered && shouldBeExcluded(device)) {

                    deviceList.remove(device);
                    logs4Exclude
                            .append("[")
                            .append(deviceConnector.getDeviceName())
                            .append(" ")
                            .append(deviceConnector.getDeviceName())
                            .append("] ");
                }
            }
        }
        LogUtil.logI(LogTag, "找到usb设备: " + logs + "  移除的无用设备:" + logs4Exclude);

        // Each remaining device is wrapped in a new UsbDeviceConnector; the list is empty when no
        // UsbManager could be obtained.
        List<UsbDeviceConnector> deviceConnectors = new ArrayList<>();
        for (UsbDevice usbDevice : deviceList) {
            deviceConnectors.add(new UsbDeviceConnector(usbDevice));
        }
        return deviceConnectors;
    }

    @NonNull
    @Override
    public List<String> getAllSerialPathList(@NonNull String roleArg) {
        List<String> paths = new ArrayList<>();
        StringBuilder log = new StringBuilder();
        log.append("[");

        try {
            File file = new File("/dev/");
            File[] files = file.listFiles();
            if(files != null){
                for (File f : files) {
                    String fileName = f.getName();
                    // Keeps tty-prefixed names except a bare "tty" and those whose remainder
                    // parses as an integer: "ttyS1" and "ttyUSB0" stay, while "tty0" and "tty12"
                    // are dropped.
                    if (fileName.startsWith("tty")) {
                        boolean equalTty = fileName.equals("tty");
                        boolean isSerialName = !equalTty;
                        if (!equalTty) {
                            String num = fileName.replace("tty", "");
                            try {
                                Integer.parseInt(num);
                                isSerialName = false;
                            } catch (Exception ignored) {
                            }
                        }
                        if (isSerialName) {
                            // Only the bare file name is returned, not the full /dev path.
                            paths.add(f.getName());
                        }
                        // The log records every tty-prefixed name seen, including the ones not
                        // returned.
                        log.append(f.getName()).append(",");
                    }
                }
            }

        } catch (Exception e) {
            // An exception while listing is logged, and whatever was collected up to that point is
            // returned.
            LogUtil.logE(LogTag, "getAllSerialPathList->exception: " + e);
        }
        log.append("]");
        LogUtil.logI(LogTag, "getAllSerialPathList: " + log);
        return paths;
    }

    @NonNull
    @Override
    public List<NativeSerialDeviceGenerated.SerialDeviceChannelEntry> getAllUsbDeviceList(@NonNull String roleArg) {

        List<NativeSerialDeviceGenerated.SerialDeviceChannelEntry> deviceConnectors = new ArrayList<>();
        // The same filtered list as getAllConnectedUsbDevices(true), converted into generated
        // entries.
        for (UsbDeviceConnector usbDevice : getAllConnectedUsbDevices(true)) {
            deviceConnectors.add(convertUsbDeviceConnector(usbDevice));
        }
        return deviceConnectors;
    }

    @Nullable
    public UsbManager getUsbManager() {
        if (getAppContext() == null) {
            return null;
        }
        return (UsbManager) getAppContext().getSystemService(Context.USB_SERVICE);
    }

    public void removePermissionRequestListener(OnUsbDevicePermissionRequestListener listener) {
        permissionRequestListeners.remove(listener);
    }

    /**
     * A true result only means the request was handed to UsbManager, not that it was granted; the
     * answer arrives later as an ACTION_USB_PERMISSION broadcast handled by usbAccessReceiver.
     */
    public boolean requestPermission(UsbDevice usbDevice) {
        UsbManager usbManager = getUsbManager();
        PendingIntent requestPermissionIntent = permissionIntent(usbDevice);
        if (usbManager != null) {
            usbManager.requestPermission(usbDevice, requestPermissionIntent);
            return true;
        }
        return false;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // The receiver registered in the constructor goes with this manager.
        if (getAppContext() != null) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // this relies on the constructor having registered it and on onRelease running only
            // once.
            getAppContext().unregisterReceiver(usbAccessReceiver);
        }
    }

    /**
     * Receives the outcome of a permission request; usbAccessReceiver calls only listeners that
     * are UsbDeviceConnector instances.
     */
    public interface OnUsbDevicePermissionRequestListener {

        void onPermissionRequestResult(boolean isGranted);
    }

}
