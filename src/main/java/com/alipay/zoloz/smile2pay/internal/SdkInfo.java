/*
 * Collects, once per process, the host app's package name, version name, version code and
 * debuggable flag from PackageManager, alongside fixed SDK version values. getInstance() builds
 * the single instance on its first call and returns that same instance afterwards. Only the first
 * Context passed is used, and later ones are ignored. The values are logged when the instance is
 * built and never change after that.
 */
package com.alipay.zoloz.smile2pay.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alipay.zoloz.smile2pay.logger.Log;

public class SdkInfo {

    private final boolean debuggable;

    private final String appVersionName;
    private final long appVersionCode;
    private final String appPackageName;

    private final String sdkVersionName = "5.0.2";
    private final long sdkVersionCode = 502L;
    private final String sdkPackageName = "com.alipay.zoloz.api";

    private SdkInfo(Context context) {
        appPackageName = context.getPackageName();

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(appPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing entry for the app's own package name becomes an unchecked exception, so
            // getInstance() fails rather than returning a half-built object.
            throw new RuntimeException("Failed to getPackageInfo(" + appPackageName + ", 0)", e);
        }

        // True when the FLAG_DEBUGGABLE bit is set in the application's flags bitmask.
        debuggable = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        appVersionName = packageInfo.versionName;
        // From API 28 the long version code also includes the major part; earlier releases only
        // have the int versionCode, which is widened to long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            appVersionCode = packageInfo.getLongVersionCode();
        } else {
            appVersionCode = packageInfo.versionCode;
        }

        Log.i("new SdkInfo{" +
                "debuggable=" + debuggable +
                ", appVersionName='" + appVersionName + '\'' +
                ", appVersionCode=" + appVersionCode +
                ", appPackageName='" + appPackageName + '\'' +
                ", sdkVersionName='" + sdkVersionName + '\'' +
                ", sdkVersionCode=" + sdkVersionCode +
                ", sdkPackageName='" + sdkPackageName + '\'' +
                '}');
    }

    private static SdkInfo instance;

    public static SdkInfo getInstance(Context context) {
        if (instance == null) {
            // Checks again inside the lock so that two threads racing past the first check still
            // create only one instance.
            synchronized (SdkInfo.class) {
                if (instance == null) {
                    instance = new SdkInfo(context);
                }
            }
        }
        return instance;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public long getAppVersionCode() {
        return appVersionCode;
    }

    public String getSdkPackageName() {
        return sdkPackageName;
    }

    public String getSdkVersionName() {
        return sdkVersionName;
    }

    public long getSdkVersionCode() {
        return sdkVersionCode;
    }
}
