/*
 * Static logging facade that prefixes tags and forwards every call to one shared LogAdapter.
 * Overloads taking a clazz argument log under "BpaaS_" + clazz, and single-argument overloads log
 * under the fixed tag "BpaaS". LOG_LEVEL and sTargetLogger are package-private, so other classes
 * in this package can read them. setLogLevel and setLogger change them for every caller in the
 * process.
 */
package com.alipay.iot.bpaas.api.log;

/**
 * 本地日志
 */
public final class Log {
    private Log() {
    }

    /**
     * Holds one of android.util.Log's priority constants, VERBOSE by default, and changes only
     * through setLogLevel's range check.
     */
    static int LOG_LEVEL = android.util.Log.VERBOSE;

    private static final String TAG_PREFIX = "BpaaS_";
    private static final LogAdapter LOA_ADAPTER = new LogAdapter();

    private static final Logger DEFAULT_LOGGER = new AndroidLogger();
    /**
     * Starts as the Logcat-backed logger; setLogger(null) restores it rather than storing null.
     */
    static Logger sTargetLogger = DEFAULT_LOGGER;

    private static final String TAG = "BpaaS";

    public static void setLogger(Logger logger) {
        if (logger == null) {
            sTargetLogger = DEFAULT_LOGGER;
        } else {
            sTargetLogger = logger;
        }
    }

    /**
     * Accepts android.util.Log priorities VERBOSE (2) through ASSERT (7) inclusive. Anything
     * outside throws instead of being clamped, so setLogLevel(1) fails and leaves the level
     * unchanged.
     */
    public static void setLogLevel(int level) {
        if (level < android.util.Log.VERBOSE || level > android.util.Log.ASSERT) {
            throw new RuntimeException("The level value should between [2 , 7]");
        } else {
            LOG_LEVEL = level;
        }
    }

    /**
     * Example: d("Foo", "x") reaches the adapter with tag "BpaaS_Foo" and message "x".
     */
    public static void d(String clazz, String msg) {
        LOA_ADAPTER.d(TAG_PREFIX + clazz, msg);
    }

    public static void e(String clazz, String msg) {
        LOA_ADAPTER.e(TAG_PREFIX + clazz, msg);
    }

    public static void i(String clazz, String msg) {
        LOA_ADAPTER.i(TAG_PREFIX + clazz, msg);
    }

    public static void v(String clazz, String msg) {
        LOA_ADAPTER.v(TAG_PREFIX + clazz, msg);
    }

    public static void w(String clazz, String msg) {
        LOA_ADAPTER.w(TAG_PREFIX + clazz, msg);
    }

    /**
     * Here the single argument is the message, logged under the plain "BpaaS" tag.
     */
    public static void d(String name) {
        LOA_ADAPTER.d(TAG, name);
    }

    public static void e(String name) {
        LOA_ADAPTER.e(TAG, name);
    }

    public static void i(String name) {
        LOA_ADAPTER.i(TAG, name);
    }

    public static void v(String name) {
        LOA_ADAPTER.v(TAG, name);
    }

    public static void w(String name) {
        LOA_ADAPTER.w(TAG, name);
    }

    /**
     * Throwable-only overloads also use the plain tag; the clazz variants below add the prefix.
     */
    public static void e(Throwable t) {
        LOA_ADAPTER.e(TAG, t);
    }

    public static void w(Throwable t) {
        LOA_ADAPTER.w(TAG, t);
    }

    public static void e(String clazz, Throwable t) {
        LOA_ADAPTER.e(TAG_PREFIX + clazz, t);
    }

    public static void w(String clazz, Throwable t) {
        LOA_ADAPTER.w(TAG_PREFIX + clazz, t);
    }

    public static void e(String clazz, String msg, Throwable t) {
        LOA_ADAPTER.e(TAG_PREFIX + clazz, msg, t);
    }

    public static void w(String clazz, String msg, Throwable t) {
        LOA_ADAPTER.w(TAG_PREFIX + clazz, msg, t);
    }


    /**
     * Default Logger writing to Logcat. Each message gets the current thread's name in front, e.g.
     * "[main]: msg". Each method returns android.util.Log's result, the number of bytes written.
     */
    private static final class AndroidLogger implements Logger {
        @Override
        public int debug(String clazz, String msg) {
            return android.util.Log.d(clazz, "[" + Thread.currentThread().getName() + "]: " + msg);
        }

        @Override
        public int error(String clazz, String msg) {
            return android.util.Log.e(clazz, "[" + Thread.currentThread().getName() + "]: " + msg);
        }

        @Override
        public int info(String clazz, String msg) {
            return android.util.Log.i(clazz, "[" + Thread.currentThread().getName() + "]: " + msg);
        }

        @Override
        public int verbose(String clazz, String msg) {
            return android.util.Log.v(clazz, "[" + Thread.currentThread().getName() + "]: " + msg);
        }

        @Override
        public int warn(String clazz, String msg) {
            return android.util.Log.w(clazz, "[" + Thread.currentThread().getName() + "]: " + msg);
        }
    }

}
