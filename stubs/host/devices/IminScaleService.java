// Stand-in for the iMin scale service (com.galvedex.peripherservice): answers IScaleService, pushes weights to IScaleCallback.
package host.devices;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class IminScaleService extends Binder {
    static final String DESCRIPTOR = "com.galvedex.scalelibrary.IScaleService";
    static final String CALLBACK = "com.galvedex.scalelibrary.IScaleCallback";

    public volatile IBinder callback;
    public volatile int zeros;
    public volatile int tares;
    public volatile int cancels;
    /** Scripted: the service is gone, calls throw a RemoteException. */
    public volatile boolean dead;

    /** The scale sends a reading to the registered callback (getData(data, unit, command)); false when none is registered. */
    public boolean push(int data, int unit, int command) throws RemoteException {
        IBinder cb = callback;
        if (cb == null) return false;
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeInterfaceToken(CALLBACK);
            in.writeInt(data);
            in.writeInt(unit);
            in.writeInt(command);
            cb.transact(1, in, out, 0);
        } finally {
            in.recycle();
            out.recycle();
        }
        return true;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 4 && code != 5 && code != 9) return super.onTransact(code, data, reply, flags);
        if (dead) throw new DeadObjectException();
        data.enforceInterface(DESCRIPTOR);
        if (code == 1) callback = data.readStrongBinder();
        else if (code == 4) zeros++;
        else if (code == 5) tares++;
        else cancels++;
        reply.writeNoException();
        return true;
    }
}
