/*
 * Opens the drawer with one call into IminDrawer, passing the plugin context. The log line comes
 * before the call, so it appears even if the call fails.
 */
package com.fenvetix.cashier.hardware.channel.devices.cashbox.impl;

import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.devices.cashbox.ICashBox;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

import iminbox.IminDrawer;

/**
 * 爱明 钱箱加载控
 */
public class IminCashBox implements ICashBox {

    @Override
    public void openCashBox(String cashBoxId) {
        LogUtil.logE(IminCashBox.class.getSimpleName(), "打开钱箱！");
        IminDrawer.open(HardwareChannelPlugin.getContext());
    }
}
