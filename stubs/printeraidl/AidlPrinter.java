// Stand-in for the Dralero K9 smart POS printer AIDL interface (items are com.dralero.smartpos.aidl.printer.PrinterParams).
package printeraidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface AidlPrinter extends IInterface {
    String DESCRIPTOR = "printeraidl.AidlPrinter";

    int queryStatus() throws RemoteException;

    int printItems(List<? extends Parcelable> params) throws RemoteException;

    abstract class AidlPrinterStub extends Binder implements AidlPrinter {
        public AidlPrinterStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlPrinter asInterface(IBinder binder) {
            // A remote binder gives null here; AIDL-generated stubs wrap it in a proxy.
            return binder == null ? null : (AidlPrinter) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
