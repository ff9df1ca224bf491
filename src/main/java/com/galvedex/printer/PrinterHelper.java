/*
 * Holds one process-wide link to the printer service and forwards print, status and registration
 * calls to it, using the session id returned at registration. When the service arrives, the
 * connection below stores it, registers the app's own package name and then tells the listener.
 * Calls made before that point, or after a disconnect, are skipped without error.
 */
package com.galvedex.printer;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

public class PrinterHelper {

    private static PrinterHelper instance = new PrinterHelper();
    /**
     * Static, so the bound service and listener are shared by every caller and replaced by the
     * latest bind or connection event.
     */
    private static INeoPrinterService service;
    private static PrinterConnectionListener listener;
    private Context context;
    /**
     * Stays 0 until registerClient succeeds; a failed registration leaves the previous value in
     * place.
     */
    int sessionId;
    private static final String TAG = "NeoPrinterLibrary_PrinterHelper";

    private PrinterHelper() {}

    public static PrinterHelper getInstance() { return instance; }

    public static INeoPrinterService getService() { return service; }

    public void connect(Context context) {
        this.context = context;
        PrinterServiceBinder.getInstance().connect(context, connection);
    }

    public int getStatus() {
        // -1 is returned both when no service is bound and when the remote call throws.
        int status =-1;
        if (service == null){
            return status;
        }
        try {
            status = service.queryStatus(sessionId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return status;
    }

    public void registerPackage(String clientPackageName, PrinterCallbackAdapter callback) {
        Log.d(TAG,"绑定服务成功" + (service == null ||clientPackageName == null || clientPackageName.equals("") || clientPackageName.length() == 0) +"    "+ clientPackageName);
        if (service == null ||clientPackageName == null || clientPackageName.equals("") || clientPackageName.length() == 0) {
            return;
        }

        try {
            this.sessionId = service.registerClient(clientPackageName, callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean bind(Context context, PrinterConnectionListener connectionListener) {
        // context and listener are stored before binding because onBound reads both when the
        // service connects.
        this.context = context;
        listener = connectionListener;
        boolean bind = PrinterServiceBinder.getInstance().bindService(context, connection);
        Log.d(TAG, bind? "绑定服务成功" : "绑定服务失败");
        return bind;
    }

    public void printData(byte[] data, PrinterCallbackAdapter callbackAdapter) {
        if (service == null) return;
        try {
            service.printData(sessionId, data, callbackAdapter);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    PrinterServiceConnection connection = new PrinterServiceConnection() {

        @Override
        protected void onBound(INeoPrinterService serviceFromServer) {
            service = serviceFromServer;
            Log.d(TAG, "绑定AIDL服务成功");

            // This automatic registration passes a null callback, so the service gets no callback
            // binder from it.
            String clientPackageName = context.getApplicationContext().getPackageName();
            registerPackage(clientPackageName,null);

            if (listener != null) {
                listener.onConnected();
            }
        }

        @Override
        protected void onUnbound() {
            service = null;
            if (listener != null) {
                listener.onDisconnected();
            }
            Log.d(TAG, "AIDL服务已断开");
        }
    };



}
