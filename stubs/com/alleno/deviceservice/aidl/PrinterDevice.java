// Stand-in for the ABC handset device service's printer AIDL interface.
package com.alleno.deviceservice.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PrinterDevice extends IInterface {
    String DESCRIPTOR = "com.alleno.deviceservice.aidl.PrinterDevice";

    int getStatus() throws RemoteException;

    void addText(Bundle format, String text) throws RemoteException;

    void addQrCode(Bundle format, String qrCode) throws RemoteException;

    void addImage(Bundle format, byte[] imageData) throws RemoteException;

    void addBarCode(Bundle format, String barCode) throws RemoteException;

    void feedLine(int lines) throws RemoteException;

    void startPrint(PrinterCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements PrinterDevice {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PrinterDevice asInterface(IBinder binder) {
            // Returns null for a binder from another process, where generated AIDL code would wrap
            // it in a proxy.
            return binder == null ? null : (PrinterDevice) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
