/*
 * Routes all SDK logging through one swappable Logger held in a static field. Each static method
 * forwards to the current logger with either the fixed TAG or TAG_PREFIX joined to the caller's
 * tag, so a caller tag "Pay" is logged under TAG_PREFIX + "Pay". By default messages go to
 * Android's log through AndroidLogger. setLogger() replaces the target for every later call from
 * any class.
 */
package com.alipay.zoloz.smile2pay.logger;

public final class Log {

    private Log() {
    }

    private static final String TAG = "Zoloz";

    /**
     * Prepended to tags the caller supplies, while TAG is used alone when the caller gives no tag.
     */
    private static final String TAG_PREFIX = "Zoloz_";

    /**
     * Not final, because setLogger() swaps it; every static method reads it again on each call.
     */
    private static Logger sTargetLogger = new AndroidLogger();

    public static void i(String message) {
        sTargetLogger.i(TAG, message);
    }

    public static void i(String tag, String message) {
        sTargetLogger.i(TAG_PREFIX + tag, message);
    }

    public static void d(String message) {
        sTargetLogger.d(TAG, message);
    }

    public static void d(String tag, String message) {
        sTargetLogger.d(TAG_PREFIX + tag, message);
    }

    public static void w(String message) {
        sTargetLogger.w(TAG, message);
    }

    public static void w(String tag, String message) {
        sTargetLogger.w(TAG_PREFIX + tag, message);
    }

    public static void w(String tag, String message, Throwable throwable) {
        sTargetLogger.w(TAG_PREFIX + tag, message, throwable);
    }

    public static void w(String tag, Throwable throwable) {
        sTargetLogger.w(TAG_PREFIX + tag, throwable);
    }

    public static void w(Throwable throwable) {
        sTargetLogger.w(TAG, throwable);
    }

    public static void e(String message) {
        sTargetLogger.e(TAG, message);
    }

    public static void e(String tag, String message) {
        sTargetLogger.e(TAG_PREFIX + tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        sTargetLogger.e(TAG_PREFIX + tag, message, throwable);
    }

    public static void e(String tag, Throwable throwable) {
        sTargetLogger.e(TAG_PREFIX + tag, throwable);
    }

    public static void e(Throwable throwable) {
        sTargetLogger.e(TAG, throwable);
    }

    public static void v(String message) {
        sTargetLogger.v(TAG, message);
    }

    public static void v(String tag, String message) {
        sTargetLogger.v(TAG_PREFIX + tag, message);
    }

    public static void setLogger(Logger logger) {
        sTargetLogger = logger;
    }

    /**
     * Sends messages to android.util.Log, prefixing each one with the calling thread's name in
     * brackets; for example, a message "start" on the main thread becomes "[main]: start". Each
     * method returns android.util.Log's result.
     */
    private static final class AndroidLogger extends Logger {

        @Override
        public int debug(String tag, String message) {
            return android.util.Log.d(tag, "[" + Thread.currentThread().getName() + "]: " + message);
        }

        @Override
        public int error(String tag, String message) {
            return android.util.Log.e(tag, "[" + Thread.currentThread().getName() + "]: " + message);
        }

        @Override
        public int info(String tag, String message) {
            return android.util.Log.i(tag, "[" + Thread.currentThread().getName() + "]: " + message);
        }

        @Override
        public int verbose(String tag, String message) {
            return android.util.Log.v(tag, "[" + Thread.currentThread().getName() + "]: " + message);
        }

        @Override
        public int warn(String tag, String message) {
            return android.util.Log.w(tag, "[" + Thread.currentThread().getName() + "]: " + message);
        }

    }

}
