package com.fenvetix.cashier.hardware.channel.devices.printer.impl.builtin.handset;

import java.util.List;

public abstract class SingleObjectListBuilder {

  /** Wraps the given object in a single-element list. */
  public static List wrapInList(Object object) {
    // The argument, even null, becomes the only element of the array passed on.
    return ImmutableLists.toUnmodifiableList(new Object[]{object});
  }
}
