/*
 * Client stub for a remote printer service. asInterface returns the in-process implementation when
 * the binder has one for the descriptor, and otherwise wraps it in Proxy. Proxy.printRaw writes
 * the descriptor token, the raw bytes and the callback's binder into a parcel, then sends
 * transaction 4. If the remote side reports the code as unhandled and a static default
 * implementation is set, the call is repeated on that implementation instead.
 */
package printer.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface AidlPrinter extends IInterface {
    public abstract static class Stub extends Binder implements
            AidlPrinter {
        public Stub() {
        }

        public static AidlPrinter asInterface(IBinder paramIBinder) {
            if (paramIBinder == null) {
                return null;
            }
            IInterface localIInterface = paramIBinder
                    .queryLocalInterface("com.dralero.nt.printer.AidlInnerPrinter");
            if ((localIInterface != null)
                    && ((localIInterface instanceof AidlPrinter))) {
                return (AidlPrinter) localIInterface;
            }
            return new AidlPrinter.Stub.Proxy(paramIBinder);
        }

        public static AidlPrinter getDefaultImpl() {
            return AidlPrinter.Stub.Proxy.sDefaultImpl;
        }

        private static class Proxy implements AidlPrinter {
            /**
             * Nothing here assigns this field; while it is null, printRaw skips the fallback.
             */
            public static AidlPrinter sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder paramIBinder) {
                this.mRemote = paramIBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void printRaw(byte[] paramArrayOfByte,
                                 PrinterCallback paramPrinterCallback) throws RemoteException {
                Parcel localParcel = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {
                    localParcel.writeInterfaceToken("com.dralero.nt.printer.AidlInnerPrinter");
                    localParcel.writeByteArray(paramArrayOfByte);
                    // A null callback goes out as a null binder, so the service receives no
                    // callback object.
                    if (paramPrinterCallback != null) {
                        localParcel.writeStrongBinder(paramPrinterCallback
                                .asBinder());
                    } else {
                        localParcel.writeStrongBinder(null);
                    }
                    // transact returns false when the remote side does not handle the code;
                    // otherwise readException rethrows any exception the service wrote into the
                    // reply.
                    if ((!this.mRemote.transact(4, localParcel, localParcel2, 0))
                            && (AidlPrinter.Stub.getDefaultImpl() != null)) {
                        AidlPrinter.Stub.getDefaultImpl().printRaw(paramArrayOfByte,
                                paramPrinterCallback);
                        return;
                    } else {
                        localParcel2.readException();
                    }
                } finally {
                    // The finally block also runs on the early return after the fallback, so both
                    // parcels are always released.
                    localParcel2.recycle();
                    localParcel.recycle();
                }
            }
        }
    }

    public abstract void printRaw(byte[] paramArrayOfByte,
                                  PrinterCallback paramPrinterCallback) throws RemoteException;
}
