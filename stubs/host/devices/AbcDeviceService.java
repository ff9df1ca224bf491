// Stand-in for the ABC handset device service (com.alleno.deviceservice): IDeviceService.getService hands out the printer.
package host.devices;

import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.RemoteException;

import com.alleno.deviceservice.aidl.PrinterCallback;
import com.alleno.deviceservice.aidl.PrinterDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AbcDeviceService extends Binder {
    static final String DESCRIPTOR = "com.alleno.deviceservice.aidl.IDeviceService";

    /** Every printer call in order: {"addText", Bundle, text}, {"addQrCode", Bundle, text}, {"addImage", Bundle, byte[]}, {"addBarCode", Bundle, text}, {"feedLine", n}, {"startPrint"}. */
    public final List<Object[]> calls = new CopyOnWriteArrayList<>();
    /** Scripted device state: getStatus answer, error for onError (null: onFinish), dead service, no answer to startPrint. */
    public volatile int status;
    public volatile Integer errorCode;
    public volatile boolean dead;
    public volatile boolean silent;

    private final PrinterDevice.Stub printer = new PrinterDevice.Stub() {
        @Override
        public int getStatus() throws RemoteException {
            check();
            return status;
        }

        @Override
        public void addText(Bundle format, String text) throws RemoteException {
            record("addText", format, text);
        }

        @Override
        public void addQrCode(Bundle format, String qrCode) throws RemoteException {
            record("addQrCode", format, qrCode);
        }

        @Override
        public void addImage(Bundle format, byte[] imageData) throws RemoteException {
            record("addImage", format, imageData);
        }

        @Override
        public void addBarCode(Bundle format, String barCode) throws RemoteException {
            record("addBarCode", format, barCode);
        }

        @Override
        public void feedLine(int lines) throws RemoteException {
            record("feedLine", lines);
        }

        @Override
        public void startPrint(PrinterCallback callback) throws RemoteException {
            record("startPrint");
            if (silent) return;
            Integer error = errorCode;
            // The callback runs synchronously inside startPrint, before it returns to the caller.
            if (error == null) callback.onFinish(); else callback.onError(error);
        }
    };

    private void check() throws RemoteException {
        if (dead) throw new DeadObjectException();
    }

    private void record(Object... call) throws RemoteException {
        check();
        calls.add(call);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only code 9 is answered: the printer binder goes back and nothing past the interface
        // token is read. Other codes go to Binder.onTransact, which gives false for codes it does
        // not know.
        if (code != 9) return super.onTransact(code, data, reply, flags);
        check();
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        reply.writeStrongBinder(printer);
        return true;
    }
}
