// Stand-in for the Dralero Q7 print service (com.dralero.nt): answers AidlInnerPrinter.printRaw.
package host.devices;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DraleroQ7PrinterService extends Binder {
    static final String DESCRIPTOR = "com.dralero.nt.printer.AidlInnerPrinter";

    public final List<byte[]> printed = new CopyOnWriteArrayList<>();
    /** Scripted: the service is gone, calls throw a RemoteException. */
    public volatile boolean dead;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 4) return super.onTransact(code, data, reply, flags);
        if (dead) throw new DeadObjectException();
        data.enforceInterface(DESCRIPTOR);
        printed.add(data.createByteArray());
        // The callback binder is read but never called, so no print result is ever reported.
        data.readStrongBinder();
        reply.writeNoException();
        return true;
    }
}
