/*
 * Declares the binder interface for the hardware service's printer calls, and a client-side Proxy
 * that turns each call into a Parcel transaction. Stub.asInterface turns the IBinder from a
 * service connection into either the in-process object or a Proxy over the remote binder. Each
 * Proxy method writes the interface token and any arguments, then makes a blocking transaction
 * with a fixed code. It then rethrows any exception the service reported and reads the result. If
 * the remote leaves the code unhandled and a default implementation is set, the call goes to that
 * default instead.
 */
package com.sankuai.hardware.mthwsrvmgrsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HardwareManager extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements HardwareManager
    {
        /**
         * Written as the interface token at the head of every request; the receiving side checks
         * against the same string, so changing it breaks calls to the service.
         */
        private static final String DESCRIPTOR = "com.sankuai.hardware.mthwsrvmgrsdk.IHardwareManager";


        /**
         * Returns null for a null binder. When the binder lives in this process and was attached
         * under DESCRIPTOR, queryLocalInterface hands back the object itself, so calls skip
         * marshalling; otherwise every call goes through a new Proxy over the binder.
         */
        public static HardwareManager asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof HardwareManager))) {
                return ((HardwareManager)iin);
            }
            return new HardwareManager.Stub.Proxy(obj);
        }
        /** @hide */
        public static HardwareManager getDefaultImpl() {
            // Reads the fallback kept in Proxy.sDefaultImpl, which starts as null.
            return HardwareManager.Stub.Proxy.sDefaultImpl;
        }
        private static class Proxy implements HardwareManager
        {
            private IBinder mRemote;
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
            public IBinder asBinder()
            {
                return mRemote;
            }
            @Override public int getPrinterStatus() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call two-way and blocking until the service replies. A
                    // false return means the remote did not handle the code, and only then is the
                    // default implementation tried.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getPrinterStatus, _data, _reply, 0);
                    if (!_status && HardwareManager.Stub.getDefaultImpl() != null) {
                        return HardwareManager.Stub.getDefaultImpl().getPrinterStatus();
                    }
                    // Rethrows an exception that the service wrote into the reply, before any
                    // result is read.
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    // Recycling in finally returns both parcels to the pool even on the early
                    // default-impl return or an exception.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public boolean isReady() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_isReady, _data, _reply, 0);
                    if (!_status && HardwareManager.Stub.getDefaultImpl() != null) {
                        return HardwareManager.Stub.getDefaultImpl().isReady();
                    }
                    _reply.readException();
                    // Booleans travel as ints, and any nonzero value is true.
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int print(byte[] data, PrintCallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(data);
                    // Arguments go in the order the service reads them: the byte array first, then
                    // the callback's binder. The binder is null when no callback is given;
                    // otherwise the service can call back into this process through
                    // PrintCallback.Stub.
                    _data.writeStrongBinder(((callback!=null))?(callback.asBinder()):(null));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_print, _data, _reply, 0);
                    if (!_status && HardwareManager.Stub.getDefaultImpl() != null) {
                        return HardwareManager.Stub.getDefaultImpl().print(data, callback);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public boolean isPrinterOk() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_isPrinterOk, _data, _reply, 0);
                    if (!_status && HardwareManager.Stub.getDefaultImpl() != null) {
                        return HardwareManager.Stub.getDefaultImpl().isPrinterOk();
                    }
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            /**
             * Fallback consulted by every Proxy method after an unhandled transaction.
             */
            public static HardwareManager sDefaultImpl;
        }
        /**
         * Codes sent to the service; each must equal the code the service dispatches on. They do
         * not follow declaration order: print is at offset 0 and getPrinterStatus at offset 11.
         */
        static final int TRANSACTION_getPrinterStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_isReady = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_print = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_isPrinterOk = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    }

    public boolean isReady() throws RemoteException;

    public int print(byte[] data, PrintCallback callback) throws RemoteException;

    public boolean isPrinterOk() throws RemoteException;

    public int getPrinterStatus() throws RemoteException;
}
