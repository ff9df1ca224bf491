/*
 * Presents a ScaleManager service binding as a scale device. syncGetElectronicScale() starts the
 * connection, blocks up to 400 ms for the connect callback and, if none arrives, checks the
 * manager's service field by reflection. open() registers a callback that forwards weight and
 * stability to the listener no more than once per 150 ms. Tare and zero pass straight to the
 * manager, and release() calls cancelGetData() and disconnects the service.
 */
package com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.impl.builtin;

import android.content.Context;
import android.os.RemoteException;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvedex.scalelibrary.ScaleManager;
import com.galvedex.scalelibrary.ScaleCallbackAdapter;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.AbsElectronicScale;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeElectronicScaleGenerated;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 描述：一敏内置电子秤
 */
public class IminBuiltinElectronicScale extends AbsElectronicScale {
    @NonNull
    private final ScaleManager scaleManager;

    /**
     * Set true at the start of open() and reset only when registration throws RemoteException.
     * Because isExist() and healthyCheck() read it, a scale that was never opened reports as
     * absent.
     */
    private boolean enable;

    public IminBuiltinElectronicScale(@NonNull ScaleManager scaleManager, @NonNull ElectronicScaleListener listener) {
        super(listener);
        this.scaleManager = scaleManager;
    }

    /**
     * 连接内置秤服务并阻塞等待连接结果，最长400ms
     */
    @Nullable
    public static synchronized AbsElectronicScale syncGetElectronicScale(@Nullable Context context, @NonNull ElectronicScaleListener listener) {
        // Carries the connect result from the callback to this blocking call. A callback arriving
        // after the wait below has ended is offered here but never read.
        BlockingQueue<Pair<Boolean, ScaleManager>> asyncResult = new LinkedBlockingQueue<>();

        final ScaleManager scaleManager = ScaleManager.getInstance(context);
        try {
            scaleManager.connectService(new ScaleManager.ScaleConnectionListener() {
                @Override
                public void onServiceConnected() {
                    asyncResult.offer(new Pair<>(true, scaleManager));
                }

                @Override
                public void onServiceDisconnect() {
                    LogUtil.logI("iminBuiltinElectronicScale", "称释放完成");
                }
            });
        } catch (Exception e) {
            // A failure here is only logged; the wait and field check below still decide the
            // result.
            LogUtil.logE("iminBuiltinElectronicScale", "内置称获取失败:" + e);
        }

        Pair<Boolean, ScaleManager> takeResult = null;
        try {
            // poll() returns null after 400 ms with no callback. An interrupt during the wait
            // lands in the catch below, leaving takeResult null, so the method disconnects and
            // returns null.
            takeResult = asyncResult.poll(400, TimeUnit.MILLISECONDS);
            // With no callback within 400 ms, a non-null value in field "service" of ScaleManager
            // still counts as connected.
            if (takeResult == null) {
                // 重新判定是否可用
                // 通过反射，检查服务字段是否已赋值
                Field field = ScaleManager.class.getDeclaredField("service");
                // Allows the read even if the field is not public. A missing field throws into the
                // catch below, leaving takeResult null.
                field.setAccessible(true);
                Object mService = field.get(scaleManager);
                if (mService != null) {
                    takeResult = new Pair<>(true, scaleManager);
                    try {
                        LogUtil.logI("iminBuiltinElectronicScale", "重新判定是否可用");
                    } catch (Exception ignored) {
                    }
                }

            }
        } catch (Exception e) {
            //ignore
        }

        // Returns null when neither the callback nor the field check reported a connection, or
        // when the reflection threw; the binding started above is released then.
        if (takeResult != null && takeResult.first) {
            return new IminBuiltinElectronicScale(scaleManager, listener);
        }
        scaleManager.disconnectService();
        return null;
    }

    @NonNull
    @Override
    protected String deviceName() {
        return "一敏内置称";
    }

    @Override
    protected boolean healthyCheck() {
        return enable && isHeartBeating();
    }

    @Override
    public boolean isEqual(NativeElectronicScaleGenerated.ElectronicScaleChannelEntry toBeComparedEntry) {
        return deviceId().equals(toBeComparedEntry.getNativeDeviceId());
    }

    @Override
    protected boolean isExist() {
        return enable;
    }

    @Override
    protected boolean open() {
        try {
            // Set before registering so a RemoteException can turn it back off; the method returns
            // this flag. Only RemoteException is caught.
            enable = true;
            scaleManager.registerCallback(new ScaleCallbackAdapter() {
                @Override
                public void getResult(int weight, int unit, boolean stable) {
                    /**
                     * 限制回调频率, 两次通知至少间隔150ms
                     */
                    if (System.currentTimeMillis() - lastReceivedScaleDataTimestamp > 150L) {
                        // Example: with the last delivery at 1000 ms, a reading at 1100 ms is
                        // dropped rather than queued, while one at 1151 ms is delivered and
                        // becomes the new mark. unit is ignored and weight is passed on unchanged.
                        listener.onWeightScaleChanged(weight, stable);
                        lastReceivedScaleDataTimestamp = System.currentTimeMillis();
                    }
                }

                @Override
                public void getStatus(boolean b, boolean b1, boolean b2, boolean b3) {
                }

                @Override
                public void getPrice(int unitPrice, int money, int reserved,
                        String unitCode, String modelCode, boolean isPreWeight, boolean isWeight) {
                }
            });
        } catch (RemoteException e) {
            enable = false;
        }

        return enable;
    }

    @Override
    protected void release() {
        // The base release runs first. A RemoteException from cancelGetData() is ignored so that
        // disconnectService() still runs.
        super.release();
        try {
            scaleManager.cancelGetData();
        } catch (RemoteException ignored) {
            // ignore
        }
        scaleManager.disconnectService();
    }

    @Override
    protected boolean scaleTare() {
        try {
            scaleManager.tare();
            LogUtil.logE(LogTag, "一敏称去皮");
            // true means only that tare() did not throw RemoteException, not that the scale
            // confirmed it; scaleZero() follows the same rule.
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    @Override
    protected boolean scaleZero() {
        try {
            scaleManager.zero();
            LogUtil.logE(LogTag, "一敏称置0");
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }
}
