package com.fenvetix.cashier.hardware.channel.devices.digitaldisplay;

import androidx.annotation.NonNull;

/**
 * 数码管控制类
 */
public abstract class AbsDigitalDisplay {

    /**
     * 快速发送
     *
     * @param address 设备地址
     * @param text    显示内容
     * @param symble  符号类型
     * @return 处理结果
     */
    public abstract boolean sendWithLabel(@NonNull String address, @NonNull String text, @NonNull String symble);

    /**
     * 回收销毁
     */
    public abstract void onRelease();
}
