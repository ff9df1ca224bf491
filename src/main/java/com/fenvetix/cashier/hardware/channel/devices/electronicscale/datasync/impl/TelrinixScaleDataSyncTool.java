/*
 * Moves data between the app and a scale on a serial port through the vendor SDK, using one cache
 * file to pass the data. Each public method first writes its payload into the same fixed cache
 * file. A read writes an empty payload. The method then creates and initializes a new SDK instance
 * and queries the device. Last, it runs one blocking transfer task that ends on the SDK's callback
 * or on a 15-second timeout. After initialization, every path finalizes the SDK, so each call owns
 * its instance from start to end. Each call deletes and rewrites the same file path, so a returned
 * file lasts only until the next call.
 */
package com.fenvetix.cashier.hardware.channel.devices.electronicscale.datasync.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telrinix.aclassdk.TelrinixSDK;
import com.telrinix.aclassdk.TASSDKDeviceInfo;
import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeElectronicScaleDataSyncGenerated;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Telrinix 电子秤同步文件工具
 */
public class TelrinixScaleDataSyncTool implements NativeElectronicScaleDataSyncGenerated.NativeElectronicScaleDataSyncApi {

    private String LOG_TAG = TelrinixScaleDataSyncTool.class.getSimpleName();

    @Nullable
    private String createSyncFile(String syncFileData) {
        // With no plugin context there is nowhere to write, so null is returned; callers treat
        // null the same as any other file failure, through TextUtils.isEmpty.
        Context context = HardwareChannelPlugin.getContext();
        if (context == null) return null;

        // The file lives in a temp subdirectory of the app cache. If that directory is missing and
        // mkdirs fails, creation stops here.
        File directory = new File(context.getCacheDir().getPath() + "/temp");
        if (!directory.exists() && !directory.mkdirs()) {
            return null;
        }
        File file = new File(directory.getPath(), "telrinixScaleSync.text");
        // An earlier sync file is deleted first so createNewFile can succeed. The delete result is
        // not checked: if the old file remains, createNewFile returns false and the method returns
        // null.
        if (file.exists()) {
            file.delete();
        }
        try {
            if (!file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        FileOutputStream fos = null;
        try {
            // The payload is encoded as GBK before writing. readScaleData passes an empty string,
            // so it gets a zero-length file at this path for the task to use.
            byte[] data = syncFileData.getBytes("GBK");
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
        } catch (IOException e) {
            // Setting file to null marks the write as failed, so no path is returned; the stream
            // is still closed in the finally block.
            file = null;
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
            }
        }
        if (file != null) {
            return file.getPath();
        }
        return null;
    }

    /**
     * Returns the SDK with the filled device info only when queryDeviceInfo returns 1. In every other case the
     * SDK is finalized here and null is returned.
     */
    @Nullable
    private Pair<TelrinixSDK, TASSDKDeviceInfo> getTelrinixApi(@NonNull String eSerialPort) {
        // Each call gets its own SDK instance, and Initialize must run before queryDeviceInfo.
        TelrinixSDK telrinixSdk = new TelrinixSDK();
        telrinixSdk.TelrinixSDK_Initialize();
        TASSDKDeviceInfo deviceInfo = new TASSDKDeviceInfo();
        // queryDeviceInfo fills deviceInfo in place; its type and status are later passed to
        // executeTask.
        int ret = telrinixSdk.queryDeviceInfo(eSerialPort, deviceInfo);
        if (ret == 1) {
            return new Pair<>(telrinixSdk, deviceInfo);
        }
        telrinixSdk.TelrinixSDK_Finalize();
        return null;
    }

    /**
     * Blocks the calling thread until the callback passed to setChannel reports a final code or the
     * 15-second timeout fires, then finalizes the SDK. Returns true only if the final code was 0; a
     * timeout or interrupt with no final code returns false.
     */
    private boolean syncExecuteTask(@NonNull final TelrinixSDK telrinixSdk, @NonNull TASSDKDeviceInfo deviceInfo, String eSerialPort, String syncFilePath, int syncReverse, int codePage) {
        final Object object = new Object();
        final AtomicBoolean ret = new AtomicBoolean(false);
        // The timeout runs on the main looper, separate from the thread that blocks in wait()
        // below.
        final Handler handler = new Handler(Looper.getMainLooper());
        // startTime is used only to log how long the task took.
        final long startTime = System.currentTimeMillis();
        telrinixSdk.setChannel((code, progress, total, detail) -> {
            // code 1 is not a final state; any other code ends the wait, 0 meaning success
            if (code == 1) {
                return;
            }
            synchronized (object) {
                object.notify();
                // Setting ret after notify is still seen by the waiting thread, because it can
                // only return from wait() once this block releases the lock. If only the timeout
                // fires, ret stays false.
                ret.set(code == 0);
                LogUtil.logI(LOG_TAG, "syncExecuteTask:" + ret.get() + "   consume:" + (System.currentTimeMillis() - startTime));
            }
        });
        Runnable timeoutRunnable = () -> {
            synchronized (object) {
                LogUtil.logI(LOG_TAG, "syncExecuteTask timeout!!");
                object.notify();
            }
        };
        // 15 * 1000 = 15000 ms until the timeout wakes the waiting thread.
        handler.postDelayed(timeoutRunnable, 15 * 1000);
        try {
            // executeTask is started while the lock is held. A callback from another thread therefore cannot
            // notify until wait() releases the lock, so its notify is not lost.
            synchronized (object) {
                telrinixSdk.executeTask(eSerialPort, deviceInfo.type, deviceInfo.status, syncReverse, codePage, syncFilePath, 0);
                object.wait();
            }
        } catch (InterruptedException ignored) {

        }
        // Removing the timeout after a callback wakeup stops it from firing later on a lock that
        // nobody waits on.
        handler.removeCallbacks(timeoutRunnable);
        telrinixSdk.TelrinixSDK_Finalize();
        return ret.get();
    }

    @Nullable
    @Override
    public String readScaleData(@NonNull String brandId, @NonNull String cashierId, @NonNull String eSerialPort, @NonNull Long timestamp, @NonNull String cashierName) {
        // A read starts from an empty file. On success the same path is returned, so the caller
        // reads the scale's data from that file.
        String telrinixSyncFilePath = createSyncFile("");
        if (TextUtils.isEmpty(telrinixSyncFilePath)) {
            LogUtil.logI(LOG_TAG, "readScaleData创建文件失败！");
            return null;
        }
        Pair<TelrinixSDK, TASSDKDeviceInfo> pair = getTelrinixApi(eSerialPort);
        if (pair == null) {
            LogUtil.logI(LOG_TAG, "readScaleData sdk创建失败！");
            return null;
        }
        TelrinixSDK telrinixSdk = pair.first;
        TASSDKDeviceInfo deviceInfo = pair.second;

        // cashierName is parsed as the code page; a non-numeric value such as "abc" leaves it at
        // 0.
        int codePage = 0;
        try {
            codePage = Integer.parseInt(cashierName);
        } catch (Exception ignored) {
        }
        // readScaleData is the only caller that passes syncReverse 1; both write methods pass 0.
        boolean isPluSyncDataSuccess = syncExecuteTask(telrinixSdk, deviceInfo, eSerialPort, telrinixSyncFilePath, 1, codePage);

        return isPluSyncDataSuccess ? telrinixSyncFilePath : null;
    }

    @NonNull
    @Override
    public Boolean writeHotKey(@NonNull String brandId, @NonNull String cashierId, @NonNull String eSerialPort, @NonNull Long timestamp, @NonNull String hotKeyData) {
        String telrinixSyncFilePath = createSyncFile(hotKeyData);
        if (TextUtils.isEmpty(telrinixSyncFilePath)) {
            LogUtil.logI(LOG_TAG, "writeHotKey创建文件失败！");
            return false;
        }
        Pair<TelrinixSDK, TASSDKDeviceInfo> pair = getTelrinixApi(eSerialPort);
        if (pair == null) {
            LogUtil.logI(LOG_TAG, "writeHotKey sdk创建失败！");
            return false;
        }
        TelrinixSDK telrinixSdk = pair.first;
        TASSDKDeviceInfo deviceInfo = pair.second;
        // Hot keys are sent with code page 3, while PLU writes use 0.
        boolean isHotKeySyncDataSuccess = syncExecuteTask(telrinixSdk, deviceInfo, eSerialPort, telrinixSyncFilePath, 0, 3);

        return isHotKeySyncDataSuccess;
    }

    @NonNull
    @Override
    public Boolean writePLU(@NonNull String brandId, @NonNull String cashierId, @NonNull String eSerialPort, @NonNull Long timestamp, @NonNull String pluData) {
        String telrinixSyncFilePath = createSyncFile(pluData);
        if (TextUtils.isEmpty(telrinixSyncFilePath)) {
            LogUtil.logI(LOG_TAG, "writePLU创建文件失败！");
            return false;
        }
        Pair<TelrinixSDK, TASSDKDeviceInfo> pair = getTelrinixApi(eSerialPort);
        if (pair == null) {
            LogUtil.logI(LOG_TAG, "writePLU sdk创建失败！");
            return false;
        }
        TelrinixSDK telrinixSdk = pair.first;
        TASSDKDeviceInfo deviceInfo = pair.second;
        boolean isPluSyncDataSuccess = syncExecuteTask(telrinixSdk, deviceInfo, eSerialPort, telrinixSyncFilePath, 0, 0);

        return isPluSyncDataSuccess;
    }

    @NonNull
    @Override
    public Boolean writeTemplate(@NonNull String brandId, @NonNull String cashierId, @NonNull String eSerialPort, @NonNull Long timestamp, @NonNull String templateData) {
        return false;
    }
}
