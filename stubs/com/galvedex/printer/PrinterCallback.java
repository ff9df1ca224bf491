// Stand-in for the iMin printer service's callback AIDL interface (client side).
package com.galvedex.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PrinterCallback extends IInterface {
    String DESCRIPTOR = "com.galvedex.printer.PrinterCallback";

    void onPrintResult(int code, String msg) throws RemoteException;

    void onReturnString(String result) throws RemoteException;

    void onRaiseException(int code, String msg) throws RemoteException;

    void onRunResult(boolean isSuccess) throws RemoteException;

    /**
     * Sets no descriptor through attachInterface, so queryLocalInterface here gives null, unlike a
     * generated AIDL stub, whose constructor does.
     */
    abstract class PrinterCallbackStub extends Binder implements PrinterCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < 1 || code > 4) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1: onPrintResult(data.readInt(), data.readString()); break;
                case 2: onReturnString(data.readString()); break;
                case 3: onRaiseException(data.readInt(), data.readString()); break;
                default: onRunResult(data.readInt() != 0); break;
            }
            if (reply != null) reply.writeNoException();
            return true;
        }
    }
}
