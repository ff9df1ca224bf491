/*
 * Two system form factors plus a process-wide current type, which the plugin's "initialize" call
 * sets and SystemBrand.hasPrintSdk reads.
 */
package com.fenvetix.cashier.hardware.channel.devices;

import androidx.annotation.NonNull;

public enum SystemType {
    DESKTOP(0, "desktop", "桌面系统"),
    PDA(1, "pda", "手持系统");
    /**
     * Starts as DESKTOP and keeps its value until set again; the plugin's release does not reset
     * it.
     */
    private static SystemType currentSystemType = DESKTOP;
    public final int value;
    public final String tag;
    public final String nameZh;

    SystemType(int value, String tag, String nameZh) {
        this.value = value;
        this.tag = tag;
        this.nameZh = nameZh;
    }

    public static SystemType getCurrentSystemType() {
        return currentSystemType;
    }

    @NonNull
    public static SystemType of(@NonNull String systemType) {
        // "Pda" lowercases to "pda" and gives PDA, while any other text, such as "tablet", gives
        // DESKTOP.
        if (systemType.toLowerCase().equals(PDA.tag)) {
            return PDA;
        }
        return DESKTOP;
    }

    public static void setCurrentSystemType(SystemType currentSystemType) {
        SystemType.currentSystemType = currentSystemType;
    }

}
