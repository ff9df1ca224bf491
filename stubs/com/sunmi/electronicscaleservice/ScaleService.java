// Stand-in for the Sunmi scale service AIDL interface (the device service implements the stub in-process).
package com.sunmi.electronicscaleservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ScaleService extends IInterface {
    String DESCRIPTOR = "com.sunmi.electronicscaleservice.ScaleService";

    int getCalStatus() throws RemoteException;

    void getData(ScaleCallback callback) throws RemoteException;

    void cancelGetData() throws RemoteException;

    void restart() throws RemoteException;

    void setUnit(int unit) throws RemoteException;

    int getUnit() throws RemoteException;

    void zero() throws RemoteException;

    void tare() throws RemoteException;

    void digitalTare(int value) throws RemoteException;

    void setUnitPrice(String price) throws RemoteException;

    String getUnitPrice() throws RemoteException;

    int[] readAcceleData() throws RemoteException;

    int readSealState() throws RemoteException;

    abstract class Stub extends Binder implements ScaleService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ScaleService asInterface(IBinder binder) {
            // A binder from another process gives null here, where generated AIDL code would wrap
            // it in a proxy.
            return binder == null ? null : (ScaleService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
