package com.fenvetix.cashier.hardware.channel.utils;

import android.util.Log;

/** The hardware channel's log lines, to android.util.Log. */
public class LogUtil {
    public static void logI(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }
}
