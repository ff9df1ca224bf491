package com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec;

import androidx.annotation.Nullable;

/**
 * 说明：Telrinix 电子秤的数据完整性判断，数据包以 0x01 开始，以 0x04 结束
 */
public class TelrinixScaleDataIntegrityCodecImpl extends AbsScaleDataIntegrityCodec {

    /**
     *
     * @param data 分包数据
     * @return 如果数据是完整包的数据，则返回true,否则返回false
     */
    @Override
    public boolean onReceivedData(@Nullable byte[] data) {
        if (data == null) return false;

        for (byte b : data) {
            // Until the 0x01 start byte arrives, every byte is dropped. After it, every byte is
            // kept, including a repeated 0x01.
            if (isEmpty()) {
                if (b == 0x01) {
                    append(b);
                }
                continue;
            }

            // begin byte has write
            append(b);
            // Any bytes after 0x04 in this same chunk are discarded.
            if (b == 0x04) {
                // ending byte
                return true;
            }
        }
        return false;
    }

}
