// Stand-in for the Alipay zoloz smile2pay SDK's logger base: the short calls go to the five level methods.
package com.alipay.zoloz.smile2pay.logger;

public abstract class Logger {
    public abstract int debug(String tag, String message);

    public abstract int error(String tag, String message);

    public abstract int info(String tag, String message);

    public abstract int verbose(String tag, String message);

    public abstract int warn(String tag, String message);

    public void i(String tag, String message) {
        info(tag, message);
    }

    public void d(String tag, String message) {
        debug(tag, message);
    }

    public void v(String tag, String message) {
        verbose(tag, message);
    }

    public void w(String tag, String message) {
        warn(tag, message);
    }

    public void e(String tag, String message) {
        error(tag, message);
    }

    public void w(String tag, String message, Throwable t) {
        warn(tag, message + '\n' + android.util.Log.getStackTraceString(t));
    }

    public void e(String tag, String message, Throwable t) {
        error(tag, message + '\n' + android.util.Log.getStackTraceString(t));
    }

    public void w(String tag, Throwable t) {
        warn(tag, android.util.Log.getStackTraceString(t));
    }

    public void e(String tag, Throwable t) {
        error(tag, android.util.Log.getStackTraceString(t));
    }
}
