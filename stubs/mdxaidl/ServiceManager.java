// Stand-in for the LKL cloud POS service manager AIDL interface (hands out the printer binder).
package mdxaidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ServiceManager extends IInterface {
    String DESCRIPTOR = "mdxaidl.ServiceManager";

    IBinder getService() throws RemoteException;

    abstract class ServiceManagerStub extends Binder implements ServiceManager {
        public ServiceManagerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ServiceManager asInterface(IBinder binder) {
            // A remote binder gives null here, where generated AIDL code would return a proxy.
            return binder == null ? null : (ServiceManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
