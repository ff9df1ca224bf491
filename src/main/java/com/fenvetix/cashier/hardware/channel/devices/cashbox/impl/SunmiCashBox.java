/*
 * Opens the drawer through the Sunmi printer SDK by asking for the default printer. Once
 * onDefPrinter delivers it, the code calls that printer's drawer API and logs the result code it
 * reports. The open happens in callbacks, so openCashBox can return before the drawer result is
 * known. Failures are logged, not thrown.
 */
package com.fenvetix.cashier.hardware.channel.devices.cashbox.impl;

import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.devices.cashbox.CashBoxManager;
import com.fenvetix.cashier.hardware.channel.devices.cashbox.ICashBox;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;
import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.SdkException;
import com.sunmi.printerx.api.PrintResult;

import java.util.List;

public class SunmiCashBox implements ICashBox {
    @Override
    public void openCashBox(String cashBoxId) {
        try {
            PrinterSdk.getInstance().getPrinter(HardwareChannelPlugin.getContext(), new PrinterSdk.PrinterListen() {
                @Override
                public void onDefPrinter(PrinterSdk.Printer printer) {
                    try {
                        printer.cashDrawerApi().open(new PrintResult() {
                            @Override
                            public void onResult(int code, String msg) {
                                // A code of 0 is the only one treated as success; any other code
                                // is logged together with its message.
                                if (code != 0) {
                                    LogUtil.logE(SunmiCashBox.class.getSimpleName(), "开钱箱失败：" + code + " " + msg);
                                } else {
                                    LogUtil.logE(SunmiCashBox.class.getSimpleName(), "打开钱箱！");
                                }
                            }
                        });
                    } catch (SdkException e) {
                        LogUtil.logE(SunmiCashBox.class.getSimpleName(), "开钱箱失败：" + e);
                    }
                }

                // The printer list callback is left empty; only the default printer is used.
                @Override
                public void onPrinters(List<PrinterSdk.Printer> list) {

                }
            });
        } catch (SdkException e) {
            LogUtil.logE(CashBoxManager.class.getSimpleName(), "开钱箱失败：" + e);
        }
    }
}
