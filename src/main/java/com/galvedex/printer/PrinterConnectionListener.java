/*
 * Notified by PrinterHelper when its printer service binding connects or drops.
 */
package com.galvedex.printer;

public interface PrinterConnectionListener {
    void onConnected();
    void onDisconnected();
}
