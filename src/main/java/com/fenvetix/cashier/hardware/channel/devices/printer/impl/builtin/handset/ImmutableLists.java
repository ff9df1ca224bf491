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

    /**
     * Copies into a new list, so later writes to the array don't show through; any null element
     * throws NullPointerException.
     */
    public static List toUnmodifiableList(Object elements[]) {
        ArrayList arraylist = new ArrayList(elements.length);
        Object aobj[] = elements;
        int i = aobj.length;
        for(int j = 0; j < i; j++) {
            Object o = aobj[j];
            arraylist.add(Objects.requireNonNull(o));
        }

        return Collections.unmodifiableList(arraylist);
    }
}
