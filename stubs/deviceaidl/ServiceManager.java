// Stand-in for the Dralero K9 smart POS service manager AIDL interface (hands out device binders by id).
package deviceaidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ServiceManager extends IInterface {
    String DESCRIPTOR = "deviceaidl.ServiceManager";

    IBinder getService(int deviceType) throws RemoteException;

    abstract class ServiceManagerStub extends Binder implements ServiceManager {
        public ServiceManagerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ServiceManager asInterface(IBinder binder) {
            return binder == null ? null : (ServiceManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
