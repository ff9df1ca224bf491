/*
 * Listener that PrinterManager2 notifies when its printer service binding connects or drops.
 */
package printer.client;

public abstract interface PrinterConnectCallback {
    public abstract void onConnected(AidlPrinter service);

    public abstract void onDisconnected();
}
