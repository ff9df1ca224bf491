/*
 * Shared holder that binds to a remote printer service and hands the resulting AidlPrinter proxy
 * to the caller's listener. connect stores the context and listener, then binds. The
 * ServiceConnection converts the binder with asInterface and reports connection and loss through
 * that listener. disconnect unbinds the same ServiceConnection, so it follows a connect on this
 * instance.
 */
package printer.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class PrinterManager2 {
    private static PrinterManager2 instance;

    private Context mContext;

    private PrinterConnectCallback mCallback;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AidlPrinter mPrinterService = AidlPrinter.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onConnected(mPrinterService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Relies on a listener having been stored by connect.
            mCallback.onDisconnected();
        }
    };

    private void bindPrinterService() {
        Intent intent = new Intent();
        intent.setPackage("com.dralero.nt");
        intent.setAction("com.dralero.nt.printservice");
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public static PrinterManager2 getInstance() {
        if (instance == null) {
            instance = new PrinterManager2();
        }
        return instance;
    }

    public void connect(Context mContext, PrinterConnectCallback callback) {
        // Each connect replaces the context and listener used for later callbacks.
        this.mContext = mContext;
        this.mCallback = callback;
        bindPrinterService();
    }

    public void disconnect(Context mContext, PrinterConnectCallback callback) {
        this.mContext = mContext;
        this.mCallback = callback;
        // Unbinding uses the stored mConnection, the same object that connect bound.
        mContext.unbindService(mConnection);
    }
}
