/*
 * Declares the callback through which the hardware service reports the outcome of a print job. The
 * caller subclasses Stub and passes it to print, which sends the Stub's binder to the service. A
 * process holding that binder can use asInterface and Proxy to call onSuccess or onFailure. Each
 * call arrives here in onTransact and is dispatched to the caller's implementation. Proxy writes
 * the interface token and, for onFailure, the code and description, in the order onTransact reads
 * them.
 */
package com.sankuai.hardware.mthwsrvmgrsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface definition for a callback to be invoked when the printing is done.
 *
 */
public interface PrintCallback extends IInterface {

    /**
     * Called when the print operation succeeds
     */
    public void onSuccess();

    /**
     * Called when printing fails
     * @param code Error code
     */
    public void onFailure(int code, String description);

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements PrintCallback {
        /**
         * Must match the token that Proxy writes and that enforceInterface checks in onTransact.
         */
        private static final String DESCRIPTOR = "com.sankuai.hardware.mthwsrvmgrsdk.IPrintCallback";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering under DESCRIPTOR lets asInterface return this object directly when the
            // binder is used within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a PrintCallback interface,
         * generating a proxy if needed.
         */
        public static PrintCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof PrintCallback))) {
                return ((PrintCallback)iin);
            }
            return new Stub.Proxy(obj);
        }

        /**
         * Retrieve the default implementation for this service.
         */
        /** @hide */
        public static PrintCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        /**
         * Set the default implementation for this service.
         */
        public static boolean setDefaultImpl(PrintCallback impl) {
            // Only one default implementation may be set.
            if (Stub.Proxy.sDefaultImpl != null) {
                // A second call throws, so the first default stays for the life of the process;
                // passing null sets nothing and returns false.
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        static final int TRANSACTION_onSuccess = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onFailure = (IBinder.FIRST_CALL_TRANSACTION + 1);

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with DESCRIPTOR so the remote side can
                // identify the interface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onSuccess: {
                    // A call whose token differs from DESCRIPTOR is rejected here, before the
                    // callback runs.
                    data.enforceInterface(DESCRIPTOR);
                    this.onSuccess();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFailure: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // Reads the error code and then the description, the order in which
                    // Proxy.transact writes them.
                    _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.onFailure(_arg0,_arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements PrintCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onSuccess() {
                // Only the token is written; the code and description arguments are ignored when
                // withArgs is false.
                transact(TRANSACTION_onSuccess, false, 0, null);
            }

            @Override
            public void onFailure(int code, String description) {
                transact(TRANSACTION_onFailure, true, code, description);
            }

            /** Writes the interface token (and, for onFailure, the code and description) and calls the remote. */
            private void transact(int transaction, boolean withArgs, int code, String description) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (withArgs) {
                        _data.writeInt(code);
                        _data.writeString(description);
                    }
                    // Flags 0 makes the call two-way, so the caller blocks until onSuccess or
                    // onFailure has returned in the callback's process.
                    mRemote.transact(transaction, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException e) {
                    // The PrintCallback methods declare no RemoteException, so a failed call
                    // reaches whoever invoked the callback as an unchecked RuntimeException.
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public static PrintCallback sDefaultImpl;
        }


    }

}
