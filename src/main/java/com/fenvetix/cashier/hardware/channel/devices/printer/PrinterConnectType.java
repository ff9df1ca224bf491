/*
 * Ways a printer can be connected, each with a numeric value, a tag and a display name; of turns a
 * tag from the channel back into a type.
 */
package com.fenvetix.cashier.hardware.channel.devices.printer;

import androidx.annotation.NonNull;

public enum PrinterConnectType {

    /**
     * 内置打印机
     */
    BUILTIN(100, "builtin", ""),
    /**
     * USB 连接打印机
     */
    USB(101, "usb", "USB"),
    /**
     * 串口连接打印机
     */
    SERIAL(102, "serial", ""),
    /**
     * 蓝牙连接打印机
     */
    BLUETOOTH(103, "bluetooth", ""),
    /**
     * 云打印机
     */
    CLOUD(104, "cloud", ""),
    /**
     * 局域网打印机
     */
    LAN(105, "", "");
    public final int value;
    public final String tag;
    public final String nameZh;

    PrinterConnectType(int value, String tag, String nameZh) {
        this.value = value;
        this.tag = tag;
        this.nameZh = nameZh;
    }

    @NonNull
    static PrinterConnectType of(@NonNull String tag) {
        if (tag.toLowerCase().equals(PrinterConnectType.BUILTIN.tag)) return PrinterConnectType.BUILTIN;
        if (tag.toLowerCase().equals(PrinterConnectType.SERIAL.tag)) return PrinterConnectType.SERIAL;
        if (tag.toLowerCase().equals(PrinterConnectType.BLUETOOTH.tag)) return PrinterConnectType.BLUETOOTH;
        if (tag.toLowerCase().equals(PrinterConnectType.CLOUD.tag)) return PrinterConnectType.CLOUD;
        if (tag.toLowerCase().equals(PrinterConnectType.LAN.tag)) return PrinterConnectType.LAN;
        return PrinterConnectType.USB;
    }
}
