/*
 * Copies an array into a new ArrayList sized to its length, throwing NullPointerException at the
 * first null element, and returns an unmodifiable view, so later changes to the array do not reach
 * the list.
 */
package com.fenvetix.cashier.hardware.channel.devices.printer.impl.builtin.handset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 不可变容器类
 */
public abstract class ImmutableLists {
    
    public ImmutableLists() {
    }

    public static List toUnmodifiableList(Object elements[]) {
        ArrayList arraylist = new ArrayList(elements.length);
        for(int j = 0; j < elements.length; j++) {
            arraylist.add(Objects.requireNonNull(elements[j]));
        }

        return Collections.unmodifiableList(arraylist);
    }
}
