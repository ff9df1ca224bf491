/*
 * Connects Flutter channel calls to one bound scale driver at a time and sends its weight readings
 * back. bindNativeDevice first releases any current driver. It then searches in order: a built-in
 * scale when the entry carries the built-in id and the system brand has one, then connected USB
 * devices, then the serial paths for the brand. It keeps the first driver whose isEqual matches
 * the entry. It then attaches a brand-specific data codec to loop-read drivers and opens the
 * driver. The health, zero and unbind calls act on whichever driver is bound. Readings arrive
 * through onWeightScaleChanged, which posts them to the main thread for the Flutter callback.
 */
package com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvetix.cashier.hardware.channel.AbsManagerAbility;
import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.devices.SystemBrand;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.ElectronicScaleBrand;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec.TelrinixScaleDataIntegrityCodecImpl;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec.CasScaleDataIntegrityCodecImpl;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec.DahuaScaleDataIntegrityCodecImpl;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec.EntoamDataIntegrityCodecImpl;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec.QihuaScaleDataIntegrityCodecImpl;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec.RongtaDataIntegrityCodecImpl;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec.WintecDataIntegrityCodecImpl;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.impl.AbsLoopReadElectronicScale;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.impl.builtin.IminBuiltinElectronicScale;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.impl.builtin.SunmiBuiltinElectronicScale;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.impl.usbserial.SerialElectronicScale;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.impl.usbserial.UsbElectronicScale;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeElectronicScaleGenerated;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeElectronicScaleChannels;
import com.fenvetix.cashier.hardware.channel.serial.SerialManager;
import com.fenvetix.cashier.hardware.channel.serial.UsbDeviceConnector;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ElectronicScaleManager extends AbsManagerAbility implements NativeElectronicScaleGenerated.NativeElectronicScaleExecuteApi, AbsElectronicScale.ElectronicScaleListener {


    protected final String LogTag = getClass().getSimpleName();

    /**
     * Readings are posted through this handler, so Flutter callbacks are sent from the main thread
     * whatever thread the driver reports on.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * This stays null when the plugin has no binding at construction, and readings are then
     * dropped.
     */
    private @Nullable
    NativeElectronicScaleGenerated.NativeElectronicScaleCallback electronicScaleCallback;

    /**
     * The single bound driver. It is null before binding, after unbind, and when no candidate
     * matched.
     */
    private @Nullable
    AbsElectronicScale electronicScale;


    /**
     * Throughout this class code 0 means success and -1 means failure; the int is widened to long
     * for the channel type.
     */
    @NonNull
    private NativeElectronicScaleGenerated.NativeApiResult result(@NonNull final String nativeDeviceId,
                                                                  final int code,
                                                                  @NonNull final String message) {
        NativeElectronicScaleGenerated.NativeApiResult.Builder builder = new NativeElectronicScaleGenerated.NativeApiResult.Builder();
        builder.setNativeDeviceId(nativeDeviceId);
        builder.setCode((long) code);
        builder.setMessage(message);

        return builder.build();
    }


    public ElectronicScaleManager(@NonNull final HardwareChannelPlugin plugin) {
        super(plugin);

        // Without a binding, neither the callback nor the channel handlers are set up, so this
        // manager receives no Flutter calls.
        if (getPluginBinding() != null) {
            electronicScaleCallback = new NativeElectronicScaleGenerated.NativeElectronicScaleCallback(getPluginBinding().getBinaryMessenger());
            NativeElectronicScaleChannels.setUp(getPluginBinding().getBinaryMessenger(), this);
        }
    }

    @NonNull
    @Override
    public NativeElectronicScaleGenerated.NativeApiResult health(@NonNull String nativeDeviceId) {
        // "-1" is the id reported when no driver is bound.
        String id = "-1";
        boolean result = false;
        if (electronicScale != null) {
            id = electronicScale.deviceId();
            result = electronicScale.healthyCheck();
        } else {
            LogUtil.logE(LogTag, "未找到称设备！");
        }

        // There is one recovery attempt: after a failed check the same driver is released,
        // reopened and checked again. The result of open is ignored, and only the second check
        // decides the answer.
        if (!result && electronicScale != null) {
            electronicScale.release();
            electronicScale.open();
            result = electronicScale.healthyCheck();
        }

        return result(id, result ? 0 : -1, result ? "设备在线" : "设备离线");
    }

    @NonNull
    @Override
    public NativeElectronicScaleGenerated.NativeApiResult bindNativeDevice(@NonNull NativeElectronicScaleGenerated.ElectronicScaleChannelEntry entry, @NonNull String brandId) {
        try {
            // Releasing first sets electronicScale to null, so each bind starts empty and a failed
            // search leaves nothing bound.
            onRelease();

            //  检测内置秤
            if (AbsElectronicScale.BUILTIN_SCALE_ID.equals(entry.getNativeDeviceId())) {
                // Only these two system brands have a built-in driver here. On any other brand the
                // built-in id falls through to the USB and serial searches.
                if (SystemBrand.SUNMI == SystemBrand.currentBrand()) {
                    electronicScale = SunmiBuiltinElectronicScale.syncGetElectronicScale(getAppContext(), this);
                } else if (SystemBrand.IMIN == SystemBrand.currentBrand()) {
                    electronicScale = IminBuiltinElectronicScale.syncGetElectronicScale(getAppContext(), this);
                }
            }

            //  try USB port
            if (electronicScale == null) {
                SerialManager serialManager = getManager(SerialManager.class);
                if (serialManager != null) {
                    List<UsbDeviceConnector> connectors = serialManager.getAllConnectedUsbDevices(true);
                    // The loop runs over a copy, so changes to the returned list during iteration
                    // do not affect it.
                    for (UsbDeviceConnector connector : new ArrayList<>(connectors)) {
                        // A driver object is built for each candidate until one matches.
                        // Candidates that do not match are dropped without being opened.
                        UsbElectronicScale usbElectronicScale = new UsbElectronicScale(connector, this);
                        if (usbElectronicScale.isEqual(entry)) {
                            electronicScale = usbElectronicScale;
                            break;
                        }
                    }
                }
            }

            //  try serial port
            if (electronicScale == null) {
                SerialManager serialManager = getManager(SerialManager.class);
                if (serialManager != null) {
                    List<String> allSerialPathList = serialManager.getAllSerialPathList(brandId);
                    // Serial paths are listed per brandId, so the candidates depend on the brand
                    // passed to this call.
                    for (String serialPath : allSerialPathList) {
                        SerialElectronicScale seriaElectronicScale = new SerialElectronicScale(serialPath, this);
                        if (seriaElectronicScale.isEqual(entry)) {
                            electronicScale = seriaElectronicScale;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception ends the search with whatever electronicScale holds at that moment; the
            // codec and open steps below still run.
            LogUtil.logE(LogTag, "绑定异常: " + e);
        }

        // 判断秤的品牌是否需要特殊解析，如果需要则加载对应的解析器
        if (electronicScale != null) {
            // Only loop-read drivers with a non-empty brand id get a codec here. Other drivers,
            // and brand ids that match none of the branches, are left untouched.
            if (electronicScale instanceof AbsLoopReadElectronicScale && !TextUtils.isEmpty(entry.getBrandId())) {
                if (entry.getBrandId().equals(ElectronicScaleBrand.telrinix.brandId)) {
                    ((AbsLoopReadElectronicScale) electronicScale).setScaleDataIntegrityCodec(new TelrinixScaleDataIntegrityCodecImpl());
                } else if (entry.getBrandId().equals(ElectronicScaleBrand.rongta.brandId)) {
                    ((AbsLoopReadElectronicScale) electronicScale).setScaleDataIntegrityCodec(new RongtaDataIntegrityCodecImpl());
                } else if (entry.getBrandId().equals(ElectronicScaleBrand.cas.brandId)) {
                    ((AbsLoopReadElectronicScale) electronicScale).setScaleDataIntegrityCodec(new CasScaleDataIntegrityCodecImpl());
                } else if (entry.getBrandId().equals(ElectronicScaleBrand.entoam.brandId)) {
                    ((AbsLoopReadElectronicScale) electronicScale).setScaleDataIntegrityCodec(new EntoamDataIntegrityCodecImpl());
                } else if (entry.getBrandId().equals(ElectronicScaleBrand.wintec.brandId)) {
                    ((AbsLoopReadElectronicScale) electronicScale).setScaleDataIntegrityCodec(new WintecDataIntegrityCodecImpl());
                } else if (entry.getBrandId().equals(ElectronicScaleBrand.qihua.brandId)) {
                    ((AbsLoopReadElectronicScale) electronicScale).setScaleDataIntegrityCodec(new QihuaScaleDataIntegrityCodecImpl());
                } else if (entry.getBrandId().equals(ElectronicScaleBrand.dahua.brandId)) {
                    ((AbsLoopReadElectronicScale) electronicScale).setScaleDataIntegrityCodec(new DahuaScaleDataIntegrityCodecImpl());
                } else if (entry.getBrandId().equals(ElectronicScaleBrand.dahuaB.brandId)) {
                    ((AbsLoopReadElectronicScale) electronicScale).setWeightFactor(10);
                    ((AbsLoopReadElectronicScale) electronicScale).setScaleDataIntegrityCodec(new DahuaScaleDataIntegrityCodecImpl());
                }
            }
        }

        // 打开秤
        boolean ret = false;
        if (electronicScale != null) {
            // The bind succeeds only if open returns true. With no driver found, it reports
            // failure under the entry's own id.
            ret = electronicScale.open();
        }

        return result(entry.getNativeDeviceId(), ret ? 0 : -1, ret ? "绑定成功" : "绑定失败");
    }

    @NonNull
    @Override
    public NativeElectronicScaleGenerated.NativeApiResult unbindNativeDevice(@NonNull String nativeDeviceId) {
        // Unbind always reports success with an empty id, even when nothing was bound.
        onRelease();

        return result("", 0, "解绑成功");
    }

    @NonNull
    @Override
    public NativeElectronicScaleGenerated.NativeApiResult scaleZero(@NonNull final String nativeDeviceId) {
        boolean result = false;
        String id = "-1";
        // Zeroing goes to the bound driver and follows the same id and code rules as health, but
        // without a retry.
        if (electronicScale != null) {
            id = electronicScale.deviceId();
            result = electronicScale.scaleZero();
        } else {
            LogUtil.logE(LogTag, "未找到称设备！");
        }

        return result(id, result ? 0 : -1, result ? "置零成功" : "置零失败");
    }

    @Nullable
    @Override
    public NativeElectronicScaleGenerated.ElectronicScaleChannelEntry getBuiltinScale(@NonNull String requestId) {
        // 返回内置秤 ID
        AbsElectronicScale builtinElectronicScale = null;
        // A driver is created only to read its id. It is not stored in electronicScale and not
        // opened.
        if (SystemBrand.SUNMI == SystemBrand.currentBrand()) {
            builtinElectronicScale = SunmiBuiltinElectronicScale.syncGetElectronicScale(getAppContext(), this);
        } else if (SystemBrand.IMIN == SystemBrand.currentBrand()) {
            builtinElectronicScale = IminBuiltinElectronicScale.syncGetElectronicScale(getAppContext(), this);
        }
        if (builtinElectronicScale != null) {
            NativeElectronicScaleGenerated.ElectronicScaleChannelEntry.Builder builder = new NativeElectronicScaleGenerated.ElectronicScaleChannelEntry.Builder();
            // Only the native device id is set on the returned entry.
            builder.setNativeDeviceId(builtinElectronicScale.deviceId());
            return builder.build();
        }

        return null;
    }


    @Override
    public void onWeightScaleChanged(final int weightScale, final boolean isStabilize) {
        if (electronicScaleCallback != null) {
            // The int weight is widened to long for the channel. The Flutter reply is ignored, in
            // both its success and its error case.
            mainThreadHandler.post(() ->
                    electronicScaleCallback.onWeightScaleChanged((long) weightScale, isStabilize, new NativeElectronicScaleGenerated.Result<Long>() {
                        @Override
                        public void success(@NonNull Long result) {

                        }

                        @Override
                        public void error(@NonNull Throwable error) {

                        }
                    })
            );
        }
    }


    @Override
    public void onRelease() {
        // The base release runs first, then the driver is released and cleared. Both
        // bindNativeDevice and unbindNativeDevice release through this method.
        super.onRelease();

        if (electronicScale != null) {
            electronicScale.release();
        }
        electronicScale = null;
    }
}
