/*
 * Declares the scale service commands and a client-side proxy that sends each one over Binder.
 * asInterface returns a same-process implementation directly and otherwise wraps the binder in a
 * proxy. Each proxy method writes the interface token and any argument, makes a blocking transact
 * under its own code, and rethrows an exception returned by the service; none reads a return
 * value. If the service does not handle the transaction, the call goes to the default
 * implementation when one is set.
 */
package com.galvedex.scalelibrary;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the scale service interface; results arrive through the registered
 * IScaleCallback, not through return values.
 */
public interface IScaleService extends IInterface {

    /**
     * 设置回调
     * @param scaleCallback 回调接口
     */
    void registerCallback(IScaleCallback scaleCallback)
        throws RemoteException;

    /**
     * 去皮
     */
    void tare()
        throws RemoteException;

    /**
     * 归零
     */
    void zero()
        throws RemoteException;

    void cancelGetData()
        throws RemoteException;

    abstract class ScaleServiceStub extends Binder implements IScaleService {

        /**
         * Null gives null, and a local IScaleService from queryLocalInterface is used directly.
         * Anything else gets a new proxy.
         */
        public static IScaleService asInterface(IBinder obj){
            if (obj ==null){
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface("com.galvedex.scalelibrary.IScaleService");
            if (iInterface != null && iInterface instanceof IScaleService){
                return (IScaleService) iInterface;
            }
            return new ScaleServiceProxy(obj);
        }

        public static IScaleService getDefaultImpl(){
            return ScaleServiceProxy.instance;
        }

        private static class ScaleServiceProxy implements IScaleService {
            /**
             * Target of the fallback when transact returns false; while it is null, the reply is
             * read as usual.
             */
            public static IScaleService instance;
            private IBinder remote;

            ScaleServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void cancelGetData() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galvedex.scalelibrary.IScaleService");
                    // This code, like 1, 4 and 5 in the other methods, must equal the code the
                    // service dispatches on for this command. The interface token must be written
                    // before it.
                    boolean status = remote.transact(9, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().cancelGetData();
                        return;
                    }
                    // Rethrows an exception the service wrote into the reply, so remote failures
                    // reach the caller as exceptions.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerCallback(IScaleCallback scaleCallback)
                throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galvedex.scalelibrary.IScaleService");
                    // A null callback is sent as a null binder. Otherwise the callback's own
                    // binder goes across, so the service can call back into this process.
                    data.writeStrongBinder(scaleCallback != null ? scaleCallback.asBinder() : null);
                    boolean status = remote.transact(1, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().registerCallback(scaleCallback);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void tare() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galvedex.scalelibrary.IScaleService");
                    boolean status = remote.transact(5, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().tare();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void zero() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galvedex.scalelibrary.IScaleService");
                    boolean status = remote.transact(4, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().zero();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

}
