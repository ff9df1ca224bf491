// Stand-in for the Sunmi scale service's callback AIDL interface.
package com.sunmi.electronicscaleservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ScaleCallback extends IInterface {
    void getData(int weight, int unit, int status) throws RemoteException;

    void error(int code) throws RemoteException;

    void getPrice(int weight, int unitPrice, int unit, String unitJe, String totalJe, int status) throws RemoteException;

    /**
     * Has no onTransact, so unlike generated AIDL stubs it answers only in-process callers.
     */
    abstract class Stub extends Binder implements ScaleCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
