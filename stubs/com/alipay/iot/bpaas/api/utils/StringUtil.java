// Stand-in for the Alipay IoT BPaaS SDK's StringUtil: dotted version compare.
package com.alipay.iot.bpaas.api.utils;

public final class StringUtil {
    private StringUtil() {
    }

    /** Negative, 0 or positive as v1 is lower, equal or higher; missing parts count as 0. */
    public static int compareVersion(String v1, String v2) {
        String[] a = v1.split("\\."), b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }
}
