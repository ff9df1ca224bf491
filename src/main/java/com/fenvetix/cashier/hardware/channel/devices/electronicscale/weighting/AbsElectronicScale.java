/*
 * Base class for scale drivers. Subclasses implement opening, zeroing, taring, presence and health
 * checks, and matching against a channel entry, and they report readings through the listener
 * given at construction. The base supplies the built-in device id as the default, a heartbeat test
 * on the last-data timestamp, conversion to a serial-device channel entry, and hex formatting of
 * raw bytes.
 */
package com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting;

import androidx.annotation.NonNull;

import com.fenvetix.cashier.hardware.channel.pigeon.NativeElectronicScaleGenerated;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeSerialDeviceGenerated;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

public abstract class AbsElectronicScale {

    public static final String BUILTIN_SCALE_ID = "builtin-scale";  //  内置秤
    protected final String LogTag = getClass().getSimpleName();

    /**
     * Subclasses must refresh this when data arrives. While it is 0, isHeartBeating is false,
     * because the current time is far more than 20 s past zero.
     */
    protected long lastReceivedScaleDataTimestamp = 0;

    @NonNull
    protected final ElectronicScaleListener listener;

    public AbsElectronicScale(@NonNull ElectronicScaleListener listener) {
        this.listener = listener;
    }

    protected abstract boolean open();

    protected abstract boolean scaleZero();

    protected abstract boolean scaleTare();

    protected abstract boolean isExist();

    /**
     * 秤硬件健康检测，检测外接秤是否物理断开【也可结合SDK检测结果】
     * @return 是否连接
     */
    protected abstract boolean healthyCheck();

    public abstract boolean isEqual(final NativeElectronicScaleGenerated.ElectronicScaleChannelEntry entry);

    /**
     * Any subclass that does not override this reports the fixed built-in id, which
     * ElectronicScaleManager compares against entry ids.
     */
    @NonNull
    protected String deviceId() {
        // 内置秤使用固定标识
        return BUILTIN_SCALE_ID;
    }

    protected abstract @NonNull String deviceName();

    protected boolean isHeartBeating() {
        // True when the last data is under 20,000 ms old: data from 19,999 ms ago passes, and data
        // from 20,000 ms ago fails.
        return System.currentTimeMillis() - lastReceivedScaleDataTimestamp < 20_000;
    }

    protected NativeSerialDeviceGenerated.SerialDeviceChannelEntry convertFlutterChannelEntry() {
        NativeSerialDeviceGenerated.SerialDeviceChannelEntry.Builder builder = new NativeSerialDeviceGenerated.SerialDeviceChannelEntry.Builder();
        builder.setName(deviceName());
        builder.setSerialNumber(deviceId());
        // 这里 nativeDeviceId 统一设置为 deviceId
        builder.setDeviceId(deviceId());
        // The USB path, vendor id and product id are set to empty strings, not null.
        builder.setUsbPath("");
        builder.setVendorId("");
        builder.setProductId("");

        return builder.build();
    }

    public String bytesToHexString(byte[] scaleData) {
        StringBuilder hexString = new StringBuilder();
        for (byte opData : scaleData) {
            // Each byte becomes two uppercase hex digits, negative bytes included; for example
            // {0x0A, -1} gives "0AFF".
            hexString.append(String.format("%02X", opData));
        }
        return hexString.toString();
    }

    protected void release() {
        LogUtil.logI(LogTag, "资源释放");
    }

    public interface ElectronicScaleListener {
        void onWeightScaleChanged(int weightScale, boolean isStabilize);
    }
}
