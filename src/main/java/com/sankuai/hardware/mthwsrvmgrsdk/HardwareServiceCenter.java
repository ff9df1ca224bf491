package com.sankuai.hardware.mthwsrvmgrsdk;

import android.content.Context;
import android.util.Log;

/**
 * Process-wide entry point; calls reach the service only after init has bound it.
 */
public class HardwareServiceCenter {

    private Context appContext;
    private HardwareServiceHelper helper;
    private static volatile HardwareServiceCenter instance;

    public interface ServiceListener {
        void onConnectionChanged(boolean isConnected);
    }

    public static HardwareServiceCenter getInstance() {
        // Double-checked locking; the volatile field ensures other threads see a fully constructed
        // instance.
        if (instance == null) {
            synchronized (HardwareServiceCenter.class) {
                if (instance == null) {
                    instance = new HardwareServiceCenter();
                }
            }
        }
        return instance;
    }

    public int getPrinterStatus(){
        // A helper created here is never bound, so the call returns the not-connected value.
        if (helper == null) {
            helper = new HardwareServiceHelper(appContext);
        }
        return helper.queryPrinterStatus();
    }

    /**
     * Initialization with context parameters
     *
     * @param context  - context whose application context is used
     * @param listener - notified when the service connection changes
     * @return true - the service binding was started; false - binding has failed
     */
    public boolean init(Context context, final ServiceListener listener) {
        // The application context is kept because the helper holds it for rebinding long after the
        // caller may be gone.
        appContext = context.getApplicationContext();
        // The helper of an earlier init is released, so its binding and retry stop.
        unbind();
        helper = new HardwareServiceHelper(appContext);
        // Forwards every connection change, including those from later automatic rebinds, to the
        // caller's listener.
        return helper.bind(new HardwareServiceHelper.ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean isConnected) {
                Log.d("HardwareServiceCenter", "onHardwareServiceConnected---bound = " + isConnected);
                if (isConnected) {
                    if (listener != null) {
                        listener.onConnectionChanged(true);
                    }
                } else {
                    if (listener != null) {
                        listener.onConnectionChanged(false);
                    }
                }
            }
        });
    }

    public boolean isReady() {
        if (helper == null) {
            helper = new HardwareServiceHelper(appContext);
        }
        return helper.isReady();
    }

    /**
     * Checking the printer status
     *
     */
    public boolean checkPrinter() {
        if (helper == null) {
            helper = new HardwareServiceHelper(appContext);
        }
        return helper.checkPrinter();
    }


    /**
     * Print in byte arrays
     * @param data - Byte arrays
     * @param callback - Monitoring the results of printing; can be empty
     * @return Printing status code from the service; -1 if not connected
     */

    public int print(byte[] data, PrintCallback callback) {
        if (helper == null) {
            helper = new HardwareServiceHelper(appContext);
        }
        return helper.print(data, callback);
    }

    /**
     * Release the hardware service binding.
     */
    public void unbind() {
        if (helper != null) {
            helper.unbind();
        }
    }
}
