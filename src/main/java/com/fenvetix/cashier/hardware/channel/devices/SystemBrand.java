/*
 * Identifies the device vendor by comparing the lowercased Build.BRAND, and then
 * Build.MANUFACTURER, against each constant's tag, and reports whether that vendor has a print
 * SDK. Every brand check runs before any manufacturer check, so a brand match wins, and no match
 * yields PUBLIC.
 */
package com.fenvetix.cashier.hardware.channel.devices;

import android.os.Build;

import androidx.annotation.NonNull;

public enum SystemBrand {
    //商米设备
    SUNMI(0, "sunmi", "商米", true),
    //一敏设备
    IMIN(1, "imin", "一敏", true),
    FENVETIX(2, "fenvetix", "示例厂商", false),
    //美团设备
    MEITUAN(3, "mtdp", "美团", true),
    //其他设备（公开版）
    PUBLIC(4, "public", "公开版", false);

    public final int value;
    public final String tag;
    public final String nameZh;
    /**
     * Read only through hasPrintSdk(), which replaces it for FENVETIX.
     */
    private final boolean hasPrintSdk;

    SystemBrand(int value, String tag, String nameZh, boolean hasPrintSdk) {
        this.value = value;
        this.tag = tag;
        this.nameZh = nameZh;
        this.hasPrintSdk = hasPrintSdk;
    }

    @NonNull
    public static SystemBrand currentBrand() {
        // With BRAND "SUNMI", the lowercased "sunmi" returns SUNMI. With BRAND "google" and
        // MANUFACTURER "iMin", all brand checks fail and the manufacturer check returns IMIN.
        if (Build.BRAND.toLowerCase().equals(SUNMI.tag)) {
            return SUNMI;
        }
        if (Build.BRAND.toLowerCase().equals(IMIN.tag)) {
            return IMIN;
        }
        if (Build.BRAND.toLowerCase().equals(FENVETIX.tag)) {
            return FENVETIX;
        }
        if (Build.BRAND.toLowerCase().equals(MEITUAN.tag)) {
            return MEITUAN;
        }
        if (Build.MANUFACTURER.toLowerCase().equals(SUNMI.tag)) {
            return SUNMI;
        }
        if (Build.MANUFACTURER.toLowerCase().equals(IMIN.tag)) {
            return IMIN;
        }
        if (Build.MANUFACTURER.toLowerCase().equals(FENVETIX.tag)) {
            return FENVETIX;
        }
        if (Build.MANUFACTURER.toLowerCase().equals(MEITUAN.tag)) {
            return MEITUAN;
        }
        return PUBLIC;
    }

    public boolean hasPrintSdk() {
        // For FENVETIX the answer depends on the current SystemType, so it can change after
        // "initialize" sets the type.
        if (tag.equals(FENVETIX.tag)) {
            return SystemType.getCurrentSystemType() == SystemType.PDA;
        }
        return hasPrintSdk;
    }
}
