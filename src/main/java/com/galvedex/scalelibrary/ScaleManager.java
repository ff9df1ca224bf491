/*
 * Keeps a single process-wide binding to the scale service and exposes its commands.
 * connectService stores the listener and binds by package and action; the connection then converts
 * the received binder into an IScaleService and reports connects and disconnects to the listener.
 * Command methods forward to the service and throw RemoteException when none is held.
 * disconnectService drops the listener and unbinds only if binding had succeeded.
 */
package com.galvedex.scalelibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class ScaleManager {

    private IScaleService service;

    private Context context;

    private static ScaleManager instance = null;

    private ScaleConnectionListener listener;

    /**
     * Result of the last bindService call; disconnectService checks it so unbindService is called
     * only for a binding that was made.
     */
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ScaleManager.this.service = IScaleService.ScaleServiceStub.asInterface(service);
            if (ScaleManager.this.listener != null) {
                ScaleManager.this.listener.onServiceConnected();
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            // service here is the manager's field, so commands issued after the connection is lost
            // throw instead of reaching the old binder.
            service = null;
            if (ScaleManager.this.listener != null) {
                ScaleManager.this.listener.onServiceDisconnect();
            }
        }
    };

    private ScaleManager(Context context) {
        // Only the application context is kept, so the singleton does not hold on to the caller's
        // shorter-lived context.
        this.context = context.getApplicationContext();
    }

    /**
     * The first call fixes the context; later calls return the same instance and ignore their
     * argument.
     */
    public static ScaleManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleManager(context);
        }
        return instance;
    }

    public boolean bindService() {
        if (context != null){
            Log.d("ScaleManager",context.getPackageName() +" bindService...");
            Intent intent = new Intent();
            intent.setPackage("com.galvedex.peripherservice");
            intent.setAction("com.galvedex.e_scaleservice");
            // BIND_AUTO_CREATE starts the service if it is not running. The returned flag only
            // says the bind request was accepted; the service itself arrives later in
            // onServiceConnected.
            this.bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            Log.d("ScaleManager","bindService: hasBind= " + bound);
            return bound;
        }else {
            Log.e("ScaleManager", "bindService must be init mContext!");
        }
        return false;
    }

    public void cancelGetData() throws RemoteException {
        if (service != null) {
            service.cancelGetData();
        } else {
            throw new RemoteException("Scale service disconnected!");
        }
    }

    public void connectService(ScaleConnectionListener listener) {
        if (listener == null) {
            Log.e("ScaleManager","connectService: ScaleServiceConnection is null !!!");
            return;
        }
        // The listener is stored before binding so onServiceConnected can notify it.
        this.listener = listener;
        bindService();
        Log.d("ScaleManager","connectService: hasBind = " + bound);
    }

    public void disconnectService() {
        // Clearing the listener first stops later connection events from reaching the caller.
        listener = null;
        Log.i("ScaleManager","disconnectService: hasBind= " + bound);
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
    }

    public void registerCallback(ScaleCallbackAdapter callback) throws RemoteException {
        if (service != null) {
            service.registerCallback(callback);
        } else {
            throw new RemoteException("Scale service disconnected!");
        }
    }

    public void tare() throws RemoteException {
        if (service != null) {
            service.tare();
        } else {
            throw new RemoteException("Scale service disconnected!");
        }
    }

    public void zero() throws RemoteException {
        if (service != null) {
            service.zero();
        } else {
            throw new RemoteException("Scale service disconnected!");
        }
    }

    public interface ScaleConnectionListener {
        /**
         * 服务连接成功
         */
        void onServiceConnected();

        /**
         * 服务断开
         */
        void onServiceDisconnect();
    }

}
