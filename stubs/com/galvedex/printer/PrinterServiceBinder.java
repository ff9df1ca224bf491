// Stand-in for the iMin printer SDK's service binder: binds the iMin printer service by package and action.
package com.galvedex.printer;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public class PrinterServiceBinder {
    private static final PrinterServiceBinder INSTANCE = new PrinterServiceBinder();

    private boolean bound;

    public static PrinterServiceBinder getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, ServiceConnection connection) {
        Intent intent = new Intent("com.galvedex.printer.INeoPrinterService");
        intent.setPackage("com.galvedex.peripherservice");
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        return bound;
    }

    /** Makes sure the service is bound; never unbinds. */
    public void connect(Context context, ServiceConnection connection) {
        if (!bound) {
            bindService(context, connection);
        }
    }
}
