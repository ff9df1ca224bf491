// Stand-in for the Dralero K9 smart POS service (com.dralero.smartposservice): a service manager handing out the printer (id 8195).
package host.devices;

import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import deviceaidl.ServiceManager;
import printeraidl.AidlPrinter;

public class DraleroK9Service extends ServiceManager.ServiceManagerStub {
    static final int PRINTER = 8195;

    /** Each printItems list; the items are PrinterParams. */
    public final List<List<Parcelable>> printed = new CopyOnWriteArrayList<>();
    /** Scripted device state: queryStatus answer, printItems answer (0 = printed), dead service. */
    public volatile int status;
    public volatile int printResult;
    public volatile boolean dead;

    private final AidlPrinter.AidlPrinterStub printer = new AidlPrinter.AidlPrinterStub() {
        @Override
        public int queryStatus() throws RemoteException {
            if (dead) throw new DeadObjectException();
            return status;
        }

        @Override
        public int printItems(List<? extends Parcelable> params) throws RemoteException {
            if (dead) throw new DeadObjectException();
            printed.add(new ArrayList<>(params));
            return printResult;
        }
    };

    @Override
    public IBinder getService(int deviceType) throws RemoteException {
        if (dead) throw new DeadObjectException();
        return deviceType == PRINTER ? printer : null;
    }
}
