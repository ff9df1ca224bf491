/*
 * Flutter plugin that answers calls on the "flutter_scaffold" method channel with app, device,
 * disk, memory and camera information, and can start a native activity by class name.
 * onAttachedToEngine creates the channel, hands it to Logger, registers this object as the call
 * handler and stores the application context, which the helpers and several branches read.
 * onMethodCall switches on the method name and replies through the given result. The app-info and
 * disk helpers turn lookup failures into empty strings or zeros rather than errors. Unknown method
 * names get notImplemented.
 */
package com.example.flutter_scaffold;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;

import androidx.annotation.NonNull;

import app.device.DeviceIdentifier;
import app.device.Logger;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * FlutterScaffoldPlugin
 */
public class FlutterScaffoldPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Created on attach and shared with Logger, so log output travels over the same channel as
     * method calls.
     */
    private MethodChannel channel;
    /**
     * Application context from the plugin binding. It stays null until onAttachedToEngine runs.
     */
    private Context context;

    private String getAppLabel() {
        // Stays "" if the package manager lookup throws, so the Dart side gets an empty name
        // instead of an error.
        String label = "";
        try {
            label = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        } catch (Exception e) {
        }
        return label;
    }

    private int getVersionCode() {
        // Falls back to 0 when the package lookup fails. The caller turns it into a string such as
        // "0".
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }

    private String getVersionName() {
        // Falls back to "" when the package lookup fails.
        String versionName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    private Map getDiskSpaceInfo() {
        // Both values are byte counts under the keys "systemTotal" and "systemFree". They stay 0
        // if any storage call throws.
        Map map = new HashMap();
        long total = 0;
        long free = 0;
        try {
            File sdcardDir = Environment.getExternalStorageDirectory();
            //获取sdcard的总空间
            total = sdcardDir.getTotalSpace();
            //加上数据目录的总空间
            total += Environment.getDataDirectory().getTotalSpace();
            // Free space covers only the external storage directory, while the total also adds the
            // data directory.
            free = sdcardDir.getFreeSpace();
        } catch (Exception e) {
        }
        map.put("systemTotal", total);
        map.put("systemFree", free);
        return map;
    }

    //获取内存信息
    private Map getMemoryInfo() {
        // The system figures come straight from ActivityManager.MemoryInfo in bytes. The app
        // figures are converted to bytes below.
        Map map = new HashMap();
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        //系统内存
        map.put("systemTotal", memoryInfo.totalMem);
        map.put("systemFree", memoryInfo.availMem);
        map.put("systemThreshold", memoryInfo.threshold);
        // Stays 0 if the per-process memory query throws.
        long usedMem = 0;
        try {
            Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
            Debug.MemoryInfo dm = memoryInfos[0];
            // getTotalPss reports kilobytes, so 51200 KB becomes 52428800 bytes.
            usedMem = dm.getTotalPss() * 1024L;

        } catch (Exception e) {
        }
        // The large memory class is in megabytes. Casting to long before multiplying means 512
        // becomes 536870912 bytes without int overflow.
        map.put("appMax", (long) activityManager.getLargeMemoryClass() * 1024 * 1024);
        map.put("appUsed", usedMem);

        return map;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The channel name must match the one the Dart side uses, or calls never arrive here.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_scaffold");
        Logger.INSTANCE.setChannel(channel);
        channel.setMethodCallHandler(this);
        context = flutterPluginBinding.getApplicationContext();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "getPlatformVersion":
                // The SDK level is sent as a string, for example "33", not as an int.
                result.success("" + Build.VERSION.SDK_INT);
                break;
            case "getAppVersion":
                result.success(getVersionName());
                break;
            case "getAppBundleId":
                result.success(context.getPackageName());
                break;
            case "getAppVersionCode":
                result.success("" + getVersionCode());
                break;
            case "getAppName":
                result.success(getAppLabel());
                break;
            case "navigate":
                // Expects a map with "type". For NATIVE it also needs "path", a fully qualified
                // activity class name, and an optional "arguments" map. Any other argument shape
                // replies false.
                if (call.arguments instanceof Map) {
                    try {
                        Map map = (Map) call.arguments;
                        // A missing "type" or "path" key throws here or below, and the catch
                        // replies false.
                        String type = map.get("type").toString();
                        NavigateType navigateType = NavigateType.Companion.fromType(type);
                        switch (navigateType) {
                            case NATIVE:
                                String path = map.get("path").toString();
                                Map arguments = (Map) map.get("arguments");
                                Intent intent = new Intent(context, Class.forName(path));
                                if (arguments != null) {
                                    for (String key : (Set<String>) arguments.keySet()) {
                                        // Every argument value is stringified, so the activity
                                        // reads all extras as strings. A null value throws and the
                                        // call replies false.
                                        intent.putExtra(key, arguments.get(key).toString());
                                    }
                                }
                                // Starting an activity from an application context rather than an
                                // activity requires FLAG_ACTIVITY_NEW_TASK.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                                break;
                            default:
                                break;
                        }

                        // Navigate types other than NATIVE do nothing yet still reply true.
                        result.success(true);
                    } catch (Exception e) {
                        result.success(false);
                    }
                } else {
                    result.success(false);
                }
                break;
            case "getDeviceBrand":
                result.success(Build.BRAND);
                break;
            case "getDeviceModel":
                result.success(Build.MODEL);
                break;
            case "getSerial":
                result.success(DeviceIdentifier.getUtdid(context));
                break;
            case "getDiskInfo":
                result.success(getDiskSpaceInfo());
                break;
            case "getMemoryInfo":
                result.success(getMemoryInfo());
                break;
            case "cameraEnable":
                int cameraCount;
                try {
                    CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                    String[] cameraIdList = cameraManager.getCameraIdList();
                    cameraCount = cameraIdList.length;
                } catch (CameraAccessException e) {
                    // A camera access failure is rethrown unchecked, so this branch sends no reply
                    // in that case.
                    throw new RuntimeException(e);
                }
                boolean anyCamera = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
                // Replies true only when the system reports a camera feature and at least one
                // camera id is listed.
                if (anyCamera && cameraCount > 0) {
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the handler is cleared. The context and the channel given to Logger are left as
        // they are.
        channel.setMethodCallHandler(null);
    }
}
