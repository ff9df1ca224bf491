/*
 * Appends bytes until the first 0x0D and reports the packet complete at that byte. There is no
 * start marker, so everything buffered before the terminator belongs to the packet.
 */
package com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec;

import androidx.annotation.Nullable;

/**
 * 说明：获取Dahua秤的完整数据包
 */
public class DahuaScaleDataIntegrityCodecImpl extends AbsScaleDataIntegrityCodec {

    /**
     * 0x0D是Dahua秤返回数据的结束符
     *
     * @return 数据包完整时返回true
     */
    @Override
    public boolean onReceivedData(@Nullable byte[] data) {
        if (data == null) return false;
        for (byte b : data) {
            append(b);
            if (b == 0x0D) {
                return true;
            }
        }

        return false;
    }
}
