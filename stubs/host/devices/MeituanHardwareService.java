// Stand-in for the Meituan hardware service (com.sankuai.hardware.mthardwareservice): answers IHardwareManager transactions.
package host.devices;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Code 1 stores the print bytes, replies 0, then calls the callback at once: code 1, or 2 with
 * failureCode and failureMsg. Codes 2, 3 and 12 reply ready, printerOk (1 or 0) and printerStatus,
 * and dead makes all four throw DeadObjectException.
 */
public class MeituanHardwareService extends Binder {
    static final String DESCRIPTOR = "com.sankuai.hardware.mthwsrvmgrsdk.IHardwareManager";
    static final String CALLBACK = "com.sankuai.hardware.mthwsrvmgrsdk.IPrintCallback";

    public final List<byte[]> printed = new CopyOnWriteArrayList<>();
    /** Scripted device state. failureCode non-null: print answers onFailure(failureCode, failureMsg). */
    public volatile int printerStatus;
    public volatile boolean ready = true;
    public volatile boolean printerOk = true;
    public volatile Integer failureCode;
    public volatile String failureMsg = "";
    public volatile boolean dead;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 2 && code != 3 && code != 12) return super.onTransact(code, data, reply, flags);
        if (dead) throw new DeadObjectException();
        data.enforceInterface(DESCRIPTOR);
        if (code == 1) {
            printed.add(data.createByteArray());
            IBinder callback = data.readStrongBinder();
            reply.writeNoException();
            reply.writeInt(0);
            if (callback != null) {
                Parcel in = Parcel.obtain();
                Parcel out = Parcel.obtain();
                try {
                    in.writeInterfaceToken(CALLBACK);
                    Integer fail = failureCode;
                    if (fail != null) {
                        in.writeInt(fail);
                        in.writeString(failureMsg);
                    }
                    callback.transact(fail == null ? 1 : 2, in, out, 0);
                } finally {
                    in.recycle();
                    out.recycle();
                }
            }
        } else {
            reply.writeNoException();
            reply.writeInt(code == 2 ? (ready ? 1 : 0) : code == 3 ? (printerOk ? 1 : 0) : printerStatus);
        }
        return true;
    }
}
