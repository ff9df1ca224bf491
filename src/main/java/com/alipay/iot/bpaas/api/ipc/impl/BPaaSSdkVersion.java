/*
 * Caches the SDK version declared in a package's manifest meta-data and answers whether it is at
 * least the version the caller path needs. updateVersion fills the static field that
 * isSupportCaller reads, so it must run first; until then, or after a failed lookup, the answer is
 * false.
 */
package com.alipay.iot.bpaas.api.ipc.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.alipay.iot.bpaas.api.log.Log;
import com.alipay.iot.bpaas.api.utils.StringUtil;

public class BPaaSSdkVersion {
     private static final String BPAAS_SDK_VERSION = "bpaas_sdk_version";
    private static final String SUPPORT_CALLER_VERSION = "3.0.1";
    private static String sBPaaSSdkVersion = null;

    public static boolean isSupportCaller() {
        return sBPaaSSdkVersion != null && StringUtil.compareVersion(sBPaaSSdkVersion, SUPPORT_CALLER_VERSION) >= 0;
    }

    /**
     * If the package has no meta-data bundle, the previously cached value is kept unchanged; any
     * lookup error clears it to null.
     */
    static void updateVersion(Context context, String packageName) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                sBPaaSSdkVersion = appInfo.metaData.getString(BPAAS_SDK_VERSION, null);
                Log.i("BPaaSIpcChannel", "BPAAS_SDK_VERSION " + sBPaaSSdkVersion);
            }
        } catch (Throwable e) {
            Log.w("BPaaSIpcChannel", "get meta info fail", e);
            sBPaaSSdkVersion = null;
        }
    }
}
