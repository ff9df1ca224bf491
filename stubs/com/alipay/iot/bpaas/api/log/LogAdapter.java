// Stand-in for the Alipay IoT BPaaS SDK's log adapter: forwards to Log.sTargetLogger at or above Log.LOG_LEVEL.
package com.alipay.iot.bpaas.api.log;

import android.util.Log;

final class LogAdapter {
    private static boolean on(int level) {
        return level >= com.alipay.iot.bpaas.api.log.Log.LOG_LEVEL;
    }

    private static Logger target() {
        return com.alipay.iot.bpaas.api.log.Log.sTargetLogger;
    }

    void d(String tag, String msg) {
        if (on(Log.DEBUG)) target().debug(tag, msg);
    }

    void e(String tag, String msg) {
        if (on(Log.ERROR)) target().error(tag, msg);
    }

    void i(String tag, String msg) {
        if (on(Log.INFO)) target().info(tag, msg);
    }

    void v(String tag, String msg) {
        if (on(Log.VERBOSE)) target().verbose(tag, msg);
    }

    void w(String tag, String msg) {
        if (on(Log.WARN)) target().warn(tag, msg);
    }

    void e(String tag, Throwable t) {
        e(tag, Log.getStackTraceString(t));
    }

    void w(String tag, Throwable t) {
        w(tag, Log.getStackTraceString(t));
    }

    void e(String tag, String msg, Throwable t) {
        e(tag, msg + '\n' + Log.getStackTraceString(t));
    }

    void w(String tag, String msg, Throwable t) {
        w(tag, msg + '\n' + Log.getStackTraceString(t));
    }
}
