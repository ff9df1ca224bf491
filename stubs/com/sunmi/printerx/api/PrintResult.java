// Stand-in for the Sunmi printerx result callback.
package com.sunmi.printerx.api;

public abstract class PrintResult {
    public abstract void onResult(int code, String msg);
}
