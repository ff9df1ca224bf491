// Stand-in for the LKL cloud POS device service (com.lkl.cloudpos.mdxservice): a service manager handing out the printer.
package host.devices;

import android.graphics.Bitmap;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.lkl.cloudpos.mdx.aidl.printer.AidlPrinter;
import com.lkl.cloudpos.mdx.aidl.printer.AidlPrinterListener;
import com.lkl.cloudpos.mdx.aidl.printer.PrintItemObj;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mdxaidl.ServiceManager;

public class LklPrinterService extends ServiceManager.ServiceManagerStub {
    /** Every printer call in order: {"printItems", List<PrintItemObj>}, {"printBitmap", offset, w, h, Bitmap}, {"printText", offset, height, width, type, text}. */
    public final List<Object[]> calls = new CopyOnWriteArrayList<>();
    /** Scripted device state: queryStatus answer, error code for onError (null: onPrintFinish), dead service. */
    public volatile int status;
    public volatile Integer errorCode;
    public volatile boolean dead;

    private final AidlPrinter.AidlPrinterStub printer = new AidlPrinter.AidlPrinterStub() {
        @Override
        public int queryStatus() throws RemoteException {
            check();
            return status;
        }

        @Override
        public void printItems(List<PrintItemObj> items, AidlPrinterListener listener) throws RemoteException {
            done(listener, "printItems", new ArrayList<>(items));
        }

        @Override
        public void printBitmap(int offset, int width, int height, Bitmap bitmap, AidlPrinterListener listener) throws RemoteException {
            done(listener, "printBitmap", offset, width, height, bitmap);
        }

        @Override
        public void printText(int offset, int height, int width, int type, String text, AidlPrinterListener listener) throws RemoteException {
            done(listener, "printText", offset, height, width, type, text);
        }
    };

    private void check() throws RemoteException {
        if (dead) throw new DeadObjectException();
    }

    private void done(AidlPrinterListener listener, Object... call) throws RemoteException {
        check();
        calls.add(call);
        Integer error = errorCode;
        if (listener == null) return;
        if (error == null) listener.onPrintFinish(); else listener.onError(error);
    }

    @Override
    public IBinder getService() throws RemoteException {
        check();
        return printer;
    }
}
