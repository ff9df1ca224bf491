/*
 * Process-wide wrapper that binds to an external scale service and forwards weighing, zero, tare,
 * unit and price calls to it over binder. getInstance creates one shared instance holding the
 * application context. connectService stores the caller's listener and binds, and the anonymous
 * ServiceConnection fills or clears mService before relaying the event. getData and cancelGetData
 * skip the call when no service is bound, but the other forwarding methods use mService directly,
 * so callers wait for onServiceConnected. onDestroy unbinds and drops the shared instance, so the
 * next getInstance builds a fresh one.
 */
package com.sunmi.scalelibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.sunmi.electronicscaleservice.ScaleCallback;
import com.sunmi.electronicscaleservice.ScaleService;

public class ScaleManager {
    private static ScaleManager instance;

    private ScaleService mService;

    private Context mContext;

    private ScaleServiceConnection mScaleServiceConnection;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ScaleService.Stub.asInterface(service);
            if (mScaleServiceConnection != null){
                mScaleServiceConnection.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            if (mScaleServiceConnection != null){
                mScaleServiceConnection.onServiceDisconnect();
            }
        }
    };

    private ScaleManager(Context context) {
        // Keeping the application context ties the binding to the process rather than to whichever
        // component first asked for the instance.
        this.mContext = context.getApplicationContext();
    }

    /**
     * Once an instance exists, the context passed on later calls is ignored.
     */
    public static ScaleManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleManager(context);
        }
        return instance;
    }

    public void connectService(ScaleServiceConnection scaleServiceConnection){
        if (scaleServiceConnection == null) {
            throw new NullPointerException();
        }
        mScaleServiceConnection = scaleServiceConnection;
        bindService();
    }

    private void bindService() {
        Intent intent = new Intent();
        intent.setPackage("com.sunmi.electronicscaleservice");
        intent.setAction("com.sunmi.scaleservice");
        // BIND_AUTO_CREATE starts the service if needed; the result arrives later through
        // mConnection, not on return from this call.
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public interface ScaleServiceConnection {
        void onServiceConnected();
        void onServiceDisconnect();
    }

    public int getCalStatus() throws RemoteException {
        // Requires a connected service: mService is null before onServiceConnected and after a
        // disconnect.
        return mService.getCalStatus();
    }

    public void getData(ScaleResult scaleResult) throws RemoteException {
        if (mService != null) {
            mService.getData(scaleResult);
        }
    }

    public void cancelGetData() throws RemoteException {
        if (mService == null) {
            return;
        }
        mService.cancelGetData();
    }
    
    public void restart() throws RemoteException {
        mService.restart();
    }
    
    public void setUnit(int unit) throws RemoteException {
        mService.setUnit(unit);
    }

    public int getUnit() throws RemoteException {
        return mService.getUnit();
    }

    public void zero() throws RemoteException {
        mService.zero();
    }

    public void tare() throws RemoteException {
        mService.tare();
    }

    public void digitalTare(int value) throws RemoteException {
       mService.digitalTare(value);
    }

    public void setUnitPrice(String price) throws RemoteException {
        mService.setUnitPrice(price);
    }

    public String getUnitPrice() throws RemoteException {
        return mService.getUnitPrice();
    }

    public int[] readAcceleData() throws RemoteException {
        return mService.readAcceleData();
    }

    public int readSealState() throws RemoteException {
        return mService.readSealState();
    }

    public void onDestroy() {
        if (mConnection != null) {
            // mConnection is nulled after unbinding, so a second onDestroy on this object does
            // nothing.
            mContext.unbindService(mConnection);
            mConnection = null;
            instance = null;
        }
    }

    /**
     * Accepts any callback stub, which then receives the raw packed status instead of
     * ScaleResult's decoded flags.
     */
    public void getData(ScaleCallback.Stub callback) throws RemoteException {
        if (mService != null) {
            mService.getData(callback);
        }
    }
}
