/*
 * Print outcomes, each with a numeric value, a lowercase tag and a display name. of lowercases the
 * given tag before matching, so "Success" maps to SUCCESS, and any tag other than success or
 * denied maps to LOST.
 */
package com.fenvetix.cashier.hardware.channel.devices.printer;

import androidx.annotation.NonNull;

public enum PrintStatus {
    SUCCESS(0, "success", ""),
    LOST(-1, "lost", ""),
    DENIED(2, "denied", "");
    public final int value;
    public final String tag;
    public final String nameZh;

    PrintStatus(int value, String tag, String nameZh) {
        this.value = value;
        this.tag = tag;
        this.nameZh = nameZh;
    }

    @NonNull
    static PrintStatus of(@NonNull String tag) {
        if (tag.toLowerCase().equals(SUCCESS.tag)) return SUCCESS;
        if (tag.toLowerCase().equals(DENIED.tag)) return DENIED;
        return LOST;
    }
}
