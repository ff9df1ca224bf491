/*
 * Discards bytes until a 0x57 start byte is stored in the empty buffer. It then appends each byte
 * through the first 0x0A and returns true at that byte.
 */
package com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec;

import androidx.annotation.Nullable;

/**
 * 说明：wintec 电子秤的数据完整性判断，数据包以 W(0x57) 开始，以 0x0A 结束
 */
public class WintecDataIntegrityCodecImpl extends AbsScaleDataIntegrityCodec {
    @Override
    public boolean onReceivedData(@Nullable byte[] data) {
        if (data == null) return false;

        for (byte b : data) {
            if (isEmpty()) {
                if (b == 0x57) {
                    append(b);
                }
                continue;
            }
            // begin byte has write
            append(b);
            // Bytes that follow the 0x0A in the same chunk are not appended; the buffer keeps the
            // packet until toBytes() clears it.
            if (b == 0x0A) {
                // ending byte
                return true;
            }
        }

        return false;
    }
}
