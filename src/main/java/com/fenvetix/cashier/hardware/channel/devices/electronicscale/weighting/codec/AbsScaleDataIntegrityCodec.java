/*
 * Collects the bytes of successive scale reads in one buffer that persists across onReceivedData
 * calls, so subclasses can tell when a whole protocol packet has arrived. When a subclass returns
 * true, the caller takes the packet with toBytes(), which also empties the buffer for the next
 * packet.
 */
package com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;

/**
 * 说明：电子秤单次读取到的数据是不定长和不确定起始字节的。
 * 此编码器提供数据完整性读取功能, 解决完整协议包的读取问题。
 * 子类继承此类，实现本协议数据包的完整性判断。
 */
public abstract class AbsScaleDataIntegrityCodec {
    final void append(byte b) {
        byteBuffer.write(b);
    }

    final void clear() {
        byteBuffer.reset();
    }

    final boolean isEmpty() {
        return byteBuffer.size() == 0;
    }

    final int length() {
        return byteBuffer.size();
    }

    public final byte[] toBytes() {
        byte[] bytes = byteBuffer.toByteArray();
        // 此次调用结束时将缓冲区数据清空, 这样能防止数据被意外复用
        clear();
        return bytes;
    }

    /**
     * 接收到读取的bytes时，触发此方法，返回值true，表示数据包完整，相反表示接收的数据是半包数据，需继续接收
     */
    public abstract boolean onReceivedData(@Nullable byte[] data);

    /**
     * Private, so subclasses reach it only through append, clear, isEmpty and length; nothing here
     * limits its size.
     */
    private final ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
}
