/*
 * Runs a background thread that reads raw scale bytes in a loop. When a codec is set, it waits
 * until the codec buffers a whole packet, then parses the text into a weight and a stability flag,
 * multiplies the weight by weightFactor and reports it to the listener. open() starts the thread;
 * release() stops it by interrupting it and clearing isRunning. Subclasses supply onceReadScale()
 * and may override loopReadIntervalMs() and parseScale().
 */
package com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.impl;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.AbsElectronicScale;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec.AbsScaleDataIntegrityCodec;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 说明：AbsLoopReadElectronicScale 引入循环读取的概念
 */
public abstract class AbsLoopReadElectronicScale extends AbsElectronicScale {

    /**
     * When null, every non-null read is parsed as a whole packet. When set, reads are fed to it
     * and parsed only after it reports a complete packet.
     */
    @Nullable
    private AbsScaleDataIntegrityCodec scaleDataIntegrityCodec;

    /**
     * 读取到的重量数值的倍率
     */
    private int weightFactor = 1;

    public AbsLoopReadElectronicScale(@NonNull ElectronicScaleListener listener) {
        super(listener);
    }

    private void loopRead() {
        LogUtil.logI(LogTag, "开始循环读取称数据！");
        // The loop ends when the thread is interrupted or isRunning is cleared, and both are
        // checked only at the top of each pass. lock is held throughout and released only inside
        // lock.wait().
        synchronized (lock) {
            while (!Thread.currentThread().isInterrupted() && isRunning.get()) {

                byte[] receivedBytes = onceReadScale();
                // 如果存在电子秤的数据完整性检查器, 则只有在此检查器提供的数据完整的情况下才会触发更新,
                if (scaleDataIntegrityCodec != null) {
                    // An incomplete packet skips the interval wait, so the next read follows at
                    // once; a null read also lands here.
                    if (!scaleDataIntegrityCodec.onReceivedData(receivedBytes)) {
                        // 如果数据是不完整的，则继续等待提供
                        continue;
                    }

                    receivedBytes = scaleDataIntegrityCodec.toBytes();
                }

                if (receivedBytes != null) {
                    lastReceivedScaleDataTimestamp = System.currentTimeMillis();
                    Pair<Integer, Boolean> parsedResult = parseScale(receivedBytes);
                    if (parsedResult != null) {
                        // Example: a parsed (148, false) with weightFactor 10 is reported as 1480,
                        // not stable.
                        listener.onWeightScaleChanged(parsedResult.first * weightFactor, parsedResult.second);
                    }
                }

                try {
                    if (loopReadIntervalMs() > 0) {
                        lock.wait(loopReadIntervalMs());
                    }
                } catch (InterruptedException e) {
                    // The caught exception clears the interrupt flag, so it is set again here;
                    // otherwise the while condition would miss it and the loop would keep running.
                    Thread.currentThread().interrupt();
                }
            }
        }
        LogUtil.logI(LogTag, "结束读取称数据！");
    }

    @Override
    protected boolean open() {
        isRunning.set(true);
        runningTask = new Thread(this::loopRead);
        runningTask.start();
        return true;
    }

    /**
     * 循环读取秤时的时间间隔
     */
    protected int loopReadIntervalMs() {
        return 150;
    }

    @Nullable
    protected abstract byte[] onceReadScale();

    // 解析秤数据，返回(重量, 是否稳定)；带kg单位的数值乘1000换算
    @Nullable
    protected Pair<Integer, Boolean> parseScale(@NonNull byte[] receivedBytes) {
        // Formats are tried in order, and the first that parses wins; a failed parse falls through
        // to the next. Empty text reaches the last step and returns null.
        String text = new String(receivedBytes, StandardCharsets.UTF_8).trim();
        String[] components;

        String method = "";
        float weight = 0;

        boolean isNegative = false;
        // 逗号分隔的格式
        components = text.split(",");
        if (components.length >= 5) {
            // ST,-003.780KG,     , ,S,
            String weightStr = components[1].toUpperCase().replace("KG", "");
            method = components[4].toUpperCase();
            if (!weightStr.isEmpty()) {
                if (weightStr.charAt(0) == '-') {
                    isNegative = true;
                }
                // The first character is taken as the sign and removed. '-003.780' becomes
                // '003.780', which parses to 3.78, becomes 3780 after times 1000 and rounding, and
                // is returned as (-3780, true) because the mark is 'S'.
                weightStr = weightStr.substring(1);
                try {
                    weight = Float.parseFloat(weightStr);
                    int mg = Math.round(weight * 1000);
                    if (isNegative) {
                        return new Pair<>(mg * -1, method.equals("S"));
                    }
                    return new Pair<>(mg, method.equals("S"));

                } catch (Exception e) {
                    // ignore
                }
            }
        }

        // 空格分隔的三段格式，首段为整数重量
        boolean isDwqkj = false;
        components = text.split(" +");
        if (components.length == 3) {
            try {
                int weightValue = Integer.parseInt(components[0]);
                return new Pair<>(weightValue, false);
            } catch (Exception e) {
                // ignore
            }
        }

        // 格式：U  0.148kg
        components = text.split(" +");
        // Text with no spaces is split at '-' instead. Exactly two parts, as in 'S-0.148kg', set
        // isDwqkj, which makes the result negative.
        if (components.length == 1) {
            String[] dashComponents = text.split("-");
            if (dashComponents.length == 2) {
                components = dashComponents;
                isDwqkj = true;
            }
        }
        if (components.length == 2) {
            method = components[0].toUpperCase();
            // Only an 'S' or 'U' mark is accepted, and only 'S' means stable. 'U  0.148kg' gives
            // (148, false), while 'S-0.148kg' gives (-148, true).
            if (method.equals("S") || method.equals("U")) {
                components = components[1].toUpperCase().split("KG");
                if (components.length > 0) {
                    try {
                        String weightStr = components[0];
                        weight = Float.parseFloat(weightStr);
                        int mg = Math.round(weight * 1000);
                        if (!isDwqkj && !isNegative) {
                            return new Pair<>(mg, method.equals("S"));
                        } else {
                            return new Pair<>(-mg, method.equals("S"));
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }

        // 纯数字 重量
        if (components.length == 1) {
            // components may still hold the text before KG from the previous step when that float
            // parse failed. A plain integer text such as '150' gives (150, false); anything
            // unparsable returns null.
            try {
                int weightValue = Integer.parseInt(components[0]);
                return new Pair<>(weightValue, false);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    @Override
    protected void release() {
        // The interrupt wakes a loop blocked in lock.wait() at once. Clearing isRunning stops a
        // loop that is mid-read after its current pass.
        if (runningTask != null) {
            runningTask.interrupt();
        }
        isRunning.set(false);

        super.release();
    }

    @Nullable
    private Thread runningTask;
    private final Object lock = new Object();
    private final AtomicBoolean isRunning = new AtomicBoolean(false);

    /**
     * 设置电子秤的数据完整性检查器，为某些需要循环读取的电子秤提供读取
     */
    public void setScaleDataIntegrityCodec(@Nullable AbsScaleDataIntegrityCodec scaleDataIntegrityCodec) {
        this.scaleDataIntegrityCodec = scaleDataIntegrityCodec;
    }

    public void setWeightFactor(int weightFactor) {
        this.weightFactor = weightFactor;
    }
}
