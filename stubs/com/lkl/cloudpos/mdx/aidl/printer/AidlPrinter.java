// Stand-in for the LKL cloud POS printer AIDL interface (the device service implements the stub in-process).
package com.lkl.cloudpos.mdx.aidl.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface AidlPrinter extends IInterface {
    String DESCRIPTOR = "com.lkl.cloudpos.mdx.aidl.printer.AidlPrinter";

    int queryStatus() throws RemoteException;

    void printItems(List<PrintItemObj> items, AidlPrinterListener listener) throws RemoteException;

    void printBitmap(int offset, int width, int height, Bitmap bitmap, AidlPrinterListener listener) throws RemoteException;

    void printText(int offset, int height, int width, int type, String text, AidlPrinterListener listener) throws RemoteException;

    abstract class AidlPrinterStub extends Binder implements AidlPrinter {
        public AidlPrinterStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlPrinter asInterface(IBinder binder) {
            // Returns null for a binder from another process, where generated AIDL code would wrap
            // it in a proxy.
            return binder == null ? null : (AidlPrinter) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
