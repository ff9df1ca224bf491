/*
 * Bluetooth printer registered under the BLUETOOTH connect type with the protocol it is given. Its
 * hooks report a healthy device that does not exist, accept every job without sending data, and
 * return empty id and name.
 */
package com.fenvetix.cashier.hardware.channel.devices.printer.impl.bluetooth;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvetix.cashier.hardware.channel.devices.printer.AbsPrinter;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterConnectType;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterProtocol;
import com.fenvetix.cashier.hardware.channel.pigeon.NativePrinterGenerated;

public class BluetoothPrinter extends AbsPrinter {
    public BluetoothPrinter(PrinterProtocol printerProtocol) {
        super(PrinterConnectType.BLUETOOTH, printerProtocol);
    }

    @Override
    protected boolean healthyCheck() {
        return true;
    }

    @Override
    protected boolean isExist() {
        return false;
    }

    @Override
    protected void release() {
        super.release();
    }

    @Override
    protected void closeIoConnection() {
        super.closeIoConnection();
    }

    @Override
    protected boolean preprocess(@Nullable Object data) {
        return true;
    }

    @Override
    protected boolean startPrint(Object data) {
        return true;
    }

    @NonNull
    @Override
    protected String deviceId() {
        return "";
    }

    @NonNull
    @Override
    protected String deviceName() {
        return "";
    }
    /**
     * Rejects entries whose native id is null or empty before comparing it with deviceId().
     */
    @Override
    public boolean isEqual(NativePrinterGenerated.PrinterChannelEntry info) {
        return !TextUtils.isEmpty(info.getNativeDeviceId()) && info.getNativeDeviceId().equals(deviceId());
    }
    /**
     * Does nothing for any tag.
     */
    @Override
    public void openCashBox(String tag) {

    }
}
