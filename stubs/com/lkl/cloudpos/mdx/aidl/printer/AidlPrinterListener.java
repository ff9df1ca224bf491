// Stand-in for the LKL cloud POS printer listener AIDL interface.
package com.lkl.cloudpos.mdx.aidl.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlPrinterListener extends IInterface {
    void onPrintFinish() throws RemoteException;

    void onError(int code) throws RemoteException;

    /**
     * Unlike generated AIDL stubs, dispatches no incoming transactions.
     */
    abstract class AidlPrinterListenerStub extends Binder implements AidlPrinterListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
