/*
 * Owns the binding to the hardware service and the calls made through it. bind stores a listener,
 * calls bindService and arms a task on the main looper. That task retries the bind every 3 seconds
 * until onServiceConnected cancels it, and a disconnect or binder death starts the same loop
 * again. Connection state lives in manager and bound; each query method checks them first and
 * returns a fixed default when there is no connection or the remote call throws. unbind stops the
 * loop, releases the binding and clears that state.
 */
package com.sankuai.hardware.mthwsrvmgrsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

class HardwareServiceHelper {
    private HardwareManager manager;
    /**
     * Volatile because the connection callbacks write it and the query methods may read it from
     * other threads.
     */
    private volatile boolean bound;
    /**
     * Set as soon as bindService is called, before any connection, so unbind knows unbindService
     * is needed. Unbinding a connection that was never bound throws IllegalArgumentException.
     */
    private boolean bindRequested;
    private Context context;
    private ConnectionListener listener;
    private Handler handler;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("HardwareServiceHelper", "onServiceConnected---");
            if (handler != null) {
                // Connected, so the pending retry is removed and the rebind loop ends.
                handler.removeCallbacks(rebindTask);
            }
            manager = HardwareManager.Stub.asInterface(service);
            bound = true;
            if (listener != null) {
                listener.onConnectionChanged(true);
            }
            try {
                // Watching the remote binder lets binderDied clear manager and restart binding if
                // the service process dies.
                service.linkToDeath(deathRecipient, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("HardwareServiceHelper", "onServiceDisconnected---");
            bound = false;
            if (listener != null) {
                listener.onConnectionChanged(false);
            }
            // Only schedules a retry after 3 seconds; the stored listener stays and is told of the
            // next connection.
            bind(null);
        }
    };

    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.e("HardwareServiceHelper", "binderDied-------");
            if (manager != null) {
                // Unlinks this recipient and clears manager. The query methods test manager as
                // well as bound, so they return defaults even though bound is still true.
                manager.asBinder().unlinkToDeath(this, 0);
                manager = null;
            }
            bind(null);
        }
    };

    private Runnable rebindTask = new Runnable() {
        @Override
        public void run() {
            try {
                bindService();
            } catch (Throwable throwable) {
                Log.e("HardwareServiceHelper", "rebind error", throwable);
            }
            // Reschedules itself through bind(null). Binding is therefore retried every 3 seconds
            // until a connection or unbind removes the callback, or until the package is no longer
            // installed.
            bind(null);
        }
    };

    public interface ConnectionListener {
        void onConnectionChanged(boolean isConnected);
    }

    HardwareServiceHelper(Context context) {
        this.context = context;
        // The main looper makes rebindTask run on the main thread, whichever thread created the
        // helper.
        this.handler = new Handler(Looper.getMainLooper());
    }

    private boolean bindService() {
        Intent intent = new Intent();
        intent.setPackage("com.sankuai.hardware.mthardwareservice");
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("com.sankuai.hardware.mthardwareservice.HARDWARE_MANAGER");
        bindRequested = true;
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private boolean isInstalled() {
        if (context == null || TextUtils.isEmpty("com.sankuai.hardware.mthardwareservice")) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = null;
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent; info
            // then stays null and no binding is attempted.
            info = pm.getApplicationInfo("com.sankuai.hardware.mthardwareservice", 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (info == null) {
            return false;
        }
        return true;
    }

    boolean bind(ConnectionListener listener) {
        Log.d("HardwareServiceHelper", "bind--- listener=" + listener);
        if (!isInstalled()) {
            Log.w("HardwareServiceHelper", "not install");
            return false;
        }
        // A non-null listener marks a first bind from outside. The retry paths pass null, which
        // only schedules the next attempt.
        if (listener != null) {
            this.listener = listener;
            boolean result = false;
            try {
                result = bindService();
            } catch (Throwable throwable) {
                Log.e("HardwareServiceHelper", "bind error", throwable);
            }
            // Schedule a delayed rebind; it is cancelled once the service connects
            bind(null);
            // Reports only whether bindService accepted the request; the connection itself arrives
            // later through onServiceConnected.
            return result;
        }
        if (handler != null) {
            handler.removeCallbacks(rebindTask);
            // Removing first keeps at most one retry pending, however often bind(null) runs.
            handler.postDelayed(rebindTask, 3000);
        }
        return true;
    }

    boolean isReady() {
        if (!bound || manager == null) {
            return false;
        }
        try {
            return manager.isReady();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    int queryPrinterStatus(){
        if(!bound || manager == null){
            // Returns 0 both when disconnected and when the remote call throws.
            return 0;
        }
        try{
            return manager.getPrinterStatus();
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    boolean checkPrinter() {
        if (!bound || manager == null) {
            return false;
        }
        try {
            return manager.isPrinterOk();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    int print(byte[] data, PrintCallback callback) {
        if (!bound || manager == null) {
            // -1 is returned when there is no connection, and also when the remote call throws.
            return -1;
        }
        try {
            return manager.print(data, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    void unbind() {
        if (handler != null) {
            handler.removeCallbacks(rebindTask);
        }
        // Unbinds once bindService was called, connected or still pending; the manager and its
        // death link are dropped too.
        if (bindRequested && context != null && connection != null) {
            bindRequested = false;
            try {
                context.unbindService(connection);
            } catch (Throwable throwable) {
                Log.e("HardwareServiceHelper", "unbindService", throwable);
            }
        }
        if (manager != null) {
            manager.asBinder().unlinkToDeath(deathRecipient, 0);
            manager = null;
        }
        bound = false;
    }
}
