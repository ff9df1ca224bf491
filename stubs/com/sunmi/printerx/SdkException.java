// Stand-in for the Sunmi printerx SDK's checked exception.
package com.sunmi.printerx;

public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
