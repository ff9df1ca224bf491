/*
 * Appends every byte and, at each 0x0D, accepts the packet only if the buffer holds exactly 22
 * bytes with that terminator counted; otherwise it discards what was gathered.
 */
package com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec;

import androidx.annotation.Nullable;

/**
 * 说明：cas 电子秤的数据完整性判断，数据包以 0x0D 结束且长度为22
 */
public class CasScaleDataIntegrityCodecImpl extends AbsScaleDataIntegrityCodec {
    @Override
    public boolean onReceivedData(@Nullable byte[] data) {
        if (data == null) return false;

        for (byte b : data) {
            append(b);
            if (b == 0x0D) {
                // Example: 21 bytes followed by 0x0D give length 22 and return true. A 0x0D
                // arriving as the 10th byte clears the buffer, and counting restarts after it.
                if (length() == 22) {
                    return true;
                } else {
                    /**
                     * 如果长度不等于22时，此条数据以异常处理
                     */
                    clear();
                }
            }
        }
        return false;
    }
}
