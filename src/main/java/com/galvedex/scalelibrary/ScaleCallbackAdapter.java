package com.galvedex.scalelibrary;

import android.os.RemoteException;

/**
 * 设置回调时需要实现该类
 */
public abstract class ScaleCallbackAdapter extends IScaleCallback.ScaleCallbackStub {

    /**
     * 获取数据
     * @param data  数值
     * @param unit  单位
     * @param command  状态指令
     */
    @Override
    public void getData(int data, int unit, int command) {
        // Bit 0x01 of command is the stable flag, and bits 0x02, 0x04, 0x08 and 0x10 go to
        // getStatus in that order. For example, 0x05 gives stable true and data1 true.
        getResult(data, unit, (command & 0x01) == 0x01);
        getStatus((command & 0x02) > 0, (command & 0x04) > 0, (command & 0x08) > 0, (command & 0x10) > 0);
    }

    /**
     * 异常回调\错误码
     * @param code 错误码
     */
    @Override
    public void error(int code){
    }


    /**
     * 获取价格
     */
    @Override
    public void getPrice(int price, int weight, int unit, String totalPrice, String rate, int command) throws RemoteException {
        // The price is passed on only when bits 0x04, 0x08 and 0x10 are all clear; 0x01 and 0x02
        // become data5 and data6. For example, 0x03 passes both as true, and 0x04 drops the call.
        if ((command & 0x1C) == 0x00) {
            getPrice(price, weight, unit, totalPrice, rate, (command & 0x01) == 0x01, (command & 0x02) == 0x02);
        }
    }

    /**
     * 获取结果
     * @param data 数值
     * @param unit 单位
     * @param stable 是否稳定
     */
    public abstract void getResult(int data, int unit, boolean stable);
    public abstract void getStatus(boolean data0, boolean data1, boolean data2, boolean data3);
    public abstract void getPrice(int price, int weight, int unit, String totalPrice, String rate, boolean data5, boolean data6);
}
