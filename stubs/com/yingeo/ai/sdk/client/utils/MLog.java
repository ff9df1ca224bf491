// Stand-in for the Yingeo AI SDK's log switch.
package com.yingeo.ai.sdk.client.utils;

public class MLog {
    public static volatile boolean print = true;

    public static void setPrint(boolean enabled) {
        print = enabled;
    }
}
