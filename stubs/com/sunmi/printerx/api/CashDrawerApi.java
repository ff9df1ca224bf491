// Stand-in for the Sunmi printerx cash drawer API: counts the opens and answers the scripted code.
package com.sunmi.printerx.api;

import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.SdkException;

public class CashDrawerApi {
    public void open(PrintResult result) throws SdkException {
        PrinterSdk.drawerOpens++;
        int code = PrinterSdk.drawerCode;
        result.onResult(code, code == 0 ? "" : "drawer error");
    }
}
