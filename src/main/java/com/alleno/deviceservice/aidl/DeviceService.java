/*
 * Client-side binder access to a remote device service. Stub.asInterface turns an IBinder into a
 * DeviceService: it returns the in-process object when the binder has a local implementation for
 * the descriptor, and otherwise wraps the binder in Proxy. Proxy.getService writes the descriptor
 * token and sends transaction code 9. It then rethrows any exception the service reported and
 * reads back a binder handle.
 */
package com.alleno.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DeviceService extends IInterface {
    public abstract static class Stub extends Binder implements
            DeviceService {
        public static DeviceService asInterface(IBinder paramIBinder) {
            if (paramIBinder == null) {
                return null;
            }
            // The descriptor queried here must match the token Proxy writes, or the remote side
            // rejects the call.
            IInterface localIInterface = paramIBinder
                    .queryLocalInterface("com.alleno.deviceservice.aidl.IDeviceService");
            if ((localIInterface != null)
                    && (localIInterface instanceof DeviceService)) {
                return (DeviceService) localIInterface;
            }
            return new Proxy(paramIBinder);
        }

        private static class Proxy implements DeviceService {
            private IBinder mRemote;

            Proxy(IBinder paramIBinder) {
                this.mRemote = paramIBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public IBinder getService() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alleno.deviceservice.aidl.IDeviceService");
                    this.mRemote.transact(9, data, reply, 0);
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    public abstract IBinder getService() throws RemoteException;
}
