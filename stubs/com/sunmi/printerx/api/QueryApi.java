// Stand-in for the Sunmi printerx query API: answers the device printer's (scriptable) status.
package com.sunmi.printerx.api;

import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.enums.Status;

public class QueryApi {
    public Status getStatus() {
        return PrinterSdk.status;
    }
}
