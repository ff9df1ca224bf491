/*
 * Defines the callback a scale service uses to push readings, errors and price data, and the
 * Binder stub that receives them. Incoming transactions are matched by code, checked against the
 * descriptor, unpacked in a fixed argument order and dispatched to the matching method. A one-time
 * default implementation can be stored through setDefaultImpl.
 */
package com.galvedex.scalelibrary;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IScaleCallback extends IInterface {

    void getData(int data, int unit, int command);

    void error(int code);

    void getPrice(int data, int unit, int price, String totalPrice, String rate, int command) throws RemoteException;

    abstract class  ScaleCallbackStub extends Binder implements IScaleCallback {
        private static final String DESCRIPTOR = "com.galvedex.scalelibrary.IScaleCallback" ;

        static final int TRANSACTION_getData = 1;

        static final int TRANSACTION_error = 2;

        static final int TRANSACTION_getPrice = 3;

        public ScaleCallbackStub() {
            // Attaching the descriptor lets queryLocalInterface hand back this object, so a
            // callback used inside its own process is called directly instead of through a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a local IScaleCallback is returned as it is, and any other binder is
         * wrapped in a proxy.
         */
        public static IScaleCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IScaleCallback) {
                return (IScaleCallback) iInterface;
            }
            return new ScaleCallbackStub.ScaleCallbackProxy(obj);
        }

        public static IScaleCallback getDefaultImpl() {
            return ScaleCallbackStub.ScaleCallbackProxy.instance;
        }

        /**
         * Can be set only once. The first non-null impl is stored and gives true, while a null
         * impl stores nothing and gives false. Any call after an impl was stored throws
         * IllegalStateException, even with null.
         */
        public static boolean setDefaultImpl(IScaleCallback impl) {
            if (ScaleCallbackStub.ScaleCallbackProxy.instance != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                ScaleCallbackStub.ScaleCallbackProxy.instance = impl;
                return true;
            } else {
                return false;
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getData: {
                    // enforceInterface rejects a parcel whose token does not match DESCRIPTOR
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    this.getData(data.readInt(), data.readInt(), data.readInt());
                    return true;
                }

                case TRANSACTION_error: {
                    data.enforceInterface(DESCRIPTOR);
                    this.error(data.readInt());
                    return true;
                }

                case TRANSACTION_getPrice: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the sender's write order: three ints, two strings,
                    // then an int. Reading them in another order would shift every value.
                    this.getPrice(data.readInt(), data.readInt(), data.readInt(), data.readString(), data.readString(), data.readInt());
                    return true;
                }

                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }

            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        public IBinder asBinder() {
            return this;
        }

        private static class ScaleCallbackProxy implements IScaleCallback {

            private IBinder remote;
            public static  IScaleCallback instance;
            ScaleCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void getData(int data, int unit, int command) {
                throw new UnsupportedOperationException();
            }

            public void error(int code) {
                throw new UnsupportedOperationException();
            }

            public void getPrice(int data, int unit, int price, String totalPrice, String rate, int command) {
                throw new UnsupportedOperationException();
            }
        }
    }
}
