// Stand-in for the Sunmi printerx command API: records the command bytes on the device printer.
package com.sunmi.printerx.api;

import com.sunmi.printerx.PrinterSdk;

public class CommandApi {
    public void sendEscCommand(byte[] data) {
        PrinterSdk.escSent.add(data.clone());
    }

    public void sendTsplCommand(byte[] data) {
        PrinterSdk.tsplSent.add(data.clone());
    }
}
