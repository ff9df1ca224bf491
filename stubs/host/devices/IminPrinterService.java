// Stand-in for the iMin printer service (com.galvedex.peripherservice): answers INeoPrinterService transactions.
package host.devices;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IminPrinterService extends Binder {
    static final String DESCRIPTOR = "com.galvedex.printer.INeoPrinterService";
    static final String CALLBACK = "com.galvedex.printer.PrinterCallback";

    public final List<String> clients = new CopyOnWriteArrayList<>();
    public final List<byte[]> printed = new CopyOnWriteArrayList<>();
    /** Scripted device state: status for queryStatus, code sent to onPrintResult (null: no callback), dead service. */
    public volatile int status;
    public volatile Integer printResult = 1;
    public volatile boolean dead;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 8 && code != 25) return super.onTransact(code, data, reply, flags);
        if (dead) throw new DeadObjectException();
        data.enforceInterface(DESCRIPTOR);
        if (code == 1) {
            clients.add(String.valueOf(data.readString()));
            data.readStrongBinder();
            reply.writeNoException();
            // Answers with the number of clients registered so far, counting duplicates.
            reply.writeInt(clients.size());
        } else if (code == 8) {
            data.readInt();
            reply.writeNoException();
            reply.writeInt(status);
        } else {
            data.readInt();
            printed.add(data.createByteArray());
            IBinder callback = data.readStrongBinder();
            reply.writeNoException();
            Integer result = printResult;
            // A null printResult sends no callback. Otherwise the callback is called synchronously
            // (flags 0) with the result and an empty message, before this transaction returns.
            if (callback != null && result != null) {
                Parcel in = Parcel.obtain();
                Parcel out = Parcel.obtain();
                try {
                    in.writeInterfaceToken(CALLBACK);
                    in.writeInt(result);
                    in.writeString("");
                    callback.transact(1, in, out, 0);
                } finally {
                    in.recycle();
                    out.recycle();
                }
            }
        }
        return true;
    }
}
