/*
 * Skips input until a 0x02 start byte is buffered. It then appends each byte through the first
 * 0x0D and reports a complete packet at that byte, with both markers kept in the buffer.
 */
package com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec;

import androidx.annotation.Nullable;

/**
 * 说明：rongta 电子秤的数据完整性判断，数据包以 STX(0x02) 开始，以 CR(0x0D) 结束
 */
public class RongtaDataIntegrityCodecImpl extends AbsScaleDataIntegrityCodec {
    @Override
    public boolean onReceivedData(@Nullable byte[] data) {
        if (data == null) return false;

        for (byte b : data) {
            if (isEmpty()) {
                if (b == 0x02) {
                    append(b);
                }
                continue;
            }
            // begin byte has write
            append(b);
            // Returning here leaves any bytes after the 0x0D in this chunk unappended; until
            // toBytes() empties the buffer, later bytes append to the same packet.
            if (b == 0x0D) {
                // ending byte
                return true;
            }
        }

        return false;
    }
}
