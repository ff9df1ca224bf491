package com.fenvetix.cashier.hardware.channel.devices.cashbox;

/**
 * 钱箱控制
 */
public interface ICashBox {

    /**
     * 打开钱箱
     *
     * @param cashBoxId 钱箱号
     */
    void openCashBox(String cashBoxId);
}
