/*
 * Opens the drawer through MeiTuanDrawer, calling its init only while its static instance is still
 * null. The first open therefore initialises it, and later opens reuse it.
 */
package com.fenvetix.cashier.hardware.channel.devices.cashbox.impl;

import meituanbox.MeiTuanDrawer;

import com.fenvetix.cashier.hardware.channel.devices.cashbox.ICashBox;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

/**
 * 美团 钱箱加载控
 */
public class MeiTuanCashBox implements ICashBox {

    private void initCashBox() {
        if (MeiTuanDrawer.instance == null) {
            MeiTuanDrawer.init();
        }
    }

    @Override
    public void openCashBox(String cashBoxId) {
        initCashBox();
        MeiTuanDrawer.open();
        LogUtil.logE(MeiTuanCashBox.class.getSimpleName(), "打开钱箱！");
    }

}
