/*
 * Wraps one element in an unmodifiable single-item list through ImmutableLists, so a null element
 * throws NullPointerException.
 */
package com.fenvetix.cashier.hardware.channel.devices.printer.impl.builtin.handset;

import java.util.List;

/**
 * 不可变容器类
 */
public abstract class QrCodeContentList {
    
    public QrCodeContentList() {
    }

    public static List singletonList(Object element) {
        return ImmutableLists.toUnmodifiableList(new Object[] { element });
    }
}
