// Stand-in for the ABC handset device service's print callback AIDL interface.
package com.alleno.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PrinterCallback extends IInterface {
    void onError(int error) throws RemoteException;

    void onFinish() throws RemoteException;

    class Adapter extends Binder implements PrinterCallback {
        @Override
        public void onError(int error) throws RemoteException {
        }

        @Override
        public void onFinish() throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
