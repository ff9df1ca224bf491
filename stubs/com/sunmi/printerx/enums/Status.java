// Stand-in for the Sunmi printerx printer status values.
package com.sunmi.printerx.enums;

public enum Status {
    READY, OFFLINE, COMM
}
