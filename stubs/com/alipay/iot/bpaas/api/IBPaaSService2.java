// Stand-in for the Alipay IoT BPaaS service's IPC interface.
package com.alipay.iot.bpaas.api;

import android.os.Bundle;
import android.os.RemoteException;

public interface IBPaaSService2 {
    Bundle call(Bundle request) throws RemoteException;
}
