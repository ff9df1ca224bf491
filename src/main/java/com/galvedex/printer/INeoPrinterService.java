/*
 * Declares the client contract of a printer service reached over Android Binder, and the helper
 * that turns a raw IBinder into an INeoPrinterService. asInterface returns the object itself when
 * the binder is in the same process; otherwise it wraps the binder in a proxy. Each proxy method
 * writes the interface token and its arguments into a Parcel and sends them synchronously under a
 * fixed transaction code. It then rethrows any exception the service put in the reply and reads
 * the result. If the transaction is not handled, the call goes to the default implementation when
 * one is set.
 */
package com.galvedex.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INeoPrinterService extends IInterface {

    /**
     * 发送打印二进制数据
     * @param sessionId 会话id
     * @param binary 二进制数据
     * @param  callback 回调
     */
    void printData(int sessionId, byte[] binary, PrinterCallback callback) throws RemoteException;

    /**
     * 获取当前打印机状态
     * @param sessionId 会话id
     * @return 状态码
     */
    int queryStatus(int sessionId) throws RemoteException;

    /**
     * 注册客户包名
     * @param clientPkgName 包名
     * @param callback 回调
     * @return sessionId
     */
    int registerClient(String clientPkgName, PrinterCallback callback) throws RemoteException;


    abstract class NeoPrinterServiceStub extends Binder implements INeoPrinterService {

        /**
         * Returns null for a null binder. A binder whose queryLocalInterface yields an
         * INeoPrinterService is used directly, so same-process calls skip marshalling. Any other
         * binder gets a new proxy on each call.
         */
        public static  INeoPrinterService asInterface(IBinder obj){
            if (obj == null){
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface("com.galvedex.printer.INeoPrinterService");
            if (iInterface != null && iInterface instanceof INeoPrinterService){
                return (INeoPrinterService) iInterface;
            }
            return new NeoPrinterServiceProxy(obj);
        }

        public static  INeoPrinterService getDefaultImpl(){
            return NeoPrinterServiceProxy.instance;
        }

        private static class  NeoPrinterServiceProxy implements INeoPrinterService{

            /**
             * Fallback used by every proxy method when transact returns false. While it is null,
             * that branch is skipped and the reply is read as usual.
             */
            public static  INeoPrinterService instance;

            private IBinder remote;

            NeoPrinterServiceProxy(IBinder remote){
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void printData(int sessionId, byte[] binary, PrinterCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token goes first because the receiving side checks it before reading
                    // anything. The arguments then follow in the order the service reads them:
                    // session id, bytes, callback binder.
                    data.writeInterfaceToken("com.galvedex.printer.INeoPrinterService");
                    data.writeInt(sessionId);
                    data.writeByteArray(binary);
                    // A null callback is sent as a null binder, so the service receives no
                    // callback object.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flag 0 makes the call synchronous: the thread blocks until the service has
                    // filled reply.
                    boolean status = remote.transact(25, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().printData(sessionId, binary, callback);
                        return;
                    }
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int queryStatus(int sessionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int printerStatus= 0;
                try {
                    data.writeInterfaceToken("com.galvedex.printer.INeoPrinterService");
                    data.writeInt(sessionId);
                    boolean status = remote.transact(8, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().queryStatus(sessionId);
                    }
                    reply.readException();
                    // Reached only after readException succeeds. If the service reported an
                    // exception, the method exits by throwing and the 0 default is never returned.
                    printerStatus = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return printerStatus;
            }

            @Override
            public int registerClient(String clientPkgName, PrinterCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int sessionId = -1;
                try {
                    data.writeInterfaceToken("com.galvedex.printer.INeoPrinterService");
                    data.writeString(clientPkgName);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    boolean status = remote.transact(1, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().registerClient(clientPkgName, callback);
                    }
                    reply.readException();
                    // The session id read here is the value callers pass back to printData and
                    // queryStatus.
                    sessionId = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return sessionId;
            }
        }
    }

}
