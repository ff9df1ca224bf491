/*
 * Binder-capable callback type passed to printRaw; NullPrinterCallback has no binder, so it is
 * sent as null.
 */
package printer.client;

import android.os.IBinder;
import android.os.IInterface;

public abstract interface PrinterCallback extends IInterface {
    public static class NullPrinterCallback
            implements PrinterCallback {
        public IBinder asBinder() {
            return null;
        }
    }
}
