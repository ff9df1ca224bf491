/*
 * Defines a Binder interface through which a flow's events and its final result can be delivered
 * to another process. Stub is the receiving side: asInterface() returns the local object when the
 * binder lives in the same process, and otherwise wraps it in Proxy. Proxy writes the interface
 * token and arguments into a Parcel and calls transact(). Stub.onTransact() checks the token,
 * reads the arguments in the same order and calls the implementation.
 */
package com.alipay.zoloz.smile2pay.general;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IGeneralCallback extends IInterface {

    void onEvent(Map event) throws RemoteException;

    void onResponse(GeneralResponse response) throws RemoteException;

    abstract class Stub extends Binder implements IGeneralCallback {

        private static final String DESCRIPTOR = "com.alipay.zoloz.smile2pay.general.IGeneralCallback";

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface() in
            // asInterface() finds it in the same process and no Proxy is made.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IGeneralCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IGeneralCallback)) {
                return (IGeneralCallback) iin;
            }
            return new Proxy(binder);
        }

        /**
         * Transaction codes shared by Proxy and onTransact(); changing a number on only one side
         * would route calls to the wrong method.
         */
        static final int TRANSACTION_onResponse = 1;
        static final int TRANSACTION_onEvent = 2;

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResponse: {
                    data.enforceInterface(DESCRIPTOR);
                    GeneralResponse response;
                    // A leading int marks whether a response follows: 0 means null, so
                    // Proxy.onResponse(null) arrives here as this.onResponse(null).
                    if ((0 != data.readInt())) {
                        response = GeneralResponse.CREATOR.createFromParcel(data);
                    } else {
                        response = null;
                    }
                    this.onResponse(response);
                    // Writing no exception lets the calling Proxy's reply.readException() return
                    // normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    Map event = data.readHashMap(this.getClass().getClassLoader());
                    this.onEvent(event);
                    reply.writeNoException();
                    return true;
                }
            }
            // Any other code falls through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IGeneralCallback {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onResponse(GeneralResponse response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the same presence marker that onTransact() reads before the response
                    // fields.
                    if (response != null) {
                        data.writeInt(1);
                        response.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onResponse, data, reply, 0);
                    // Rethrows on this side an exception that the remote side wrote into the
                    // reply.
                    reply.readException();
                } finally {
                    // Both parcels come from a pool through obtain() and are returned here even if
                    // transact() throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onEvent(Map event) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeMap(event);
                    mRemote.transact(Stub.TRANSACTION_onEvent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }
}
