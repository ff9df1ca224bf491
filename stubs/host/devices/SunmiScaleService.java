// Stand-in for the Sunmi scale service (com.sunmi.electronicscaleservice): records commands, pushes weights to the callback.
package host.devices;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.sunmi.electronicscaleservice.ScaleCallback;
import com.sunmi.electronicscaleservice.ScaleService;

/**
 * getData keeps the callback and cancelGetData drops it, so push reaches a client only between the
 * two calls. Zero, tare, cancel and restart are counted (digitalTare counts as a tare and ignores
 * its value), unit and price are stored, and the sensor reads return zeros. While dead is set,
 * every service call throws DeadObjectException.
 */
public class SunmiScaleService extends ScaleService.Stub {
    public volatile ScaleCallback callback;
    public volatile int zeros;
    public volatile int tares;
    public volatile int cancels;
    public volatile int restarts;
    public volatile int unit;
    public volatile String unitPrice = "";
    /** Scripted: the service is gone, calls throw a RemoteException. */
    public volatile boolean dead;

    /** The scale sends a reading (status bit 0x01 = stable); false when no callback is registered. */
    public boolean push(int weight, int unit, int status) throws RemoteException {
        ScaleCallback cb = callback;
        if (cb == null) return false;
        cb.getData(weight, unit, status);
        return true;
    }

    private void check() throws RemoteException {
        if (dead) throw new DeadObjectException();
    }

    @Override
    public int getCalStatus() throws RemoteException {
        check();
        return 0;
    }

    @Override
    public void getData(ScaleCallback cb) throws RemoteException {
        check();
        callback = cb;
    }

    @Override
    public void cancelGetData() throws RemoteException {
        check();
        cancels++;
        callback = null;
    }

    @Override
    public void restart() throws RemoteException {
        check();
        restarts++;
    }

    @Override
    public void setUnit(int unit) throws RemoteException {
        check();
        this.unit = unit;
    }

    @Override
    public int getUnit() throws RemoteException {
        check();
        return unit;
    }

    @Override
    public void zero() throws RemoteException {
        check();
        zeros++;
    }

    @Override
    public void tare() throws RemoteException {
        check();
        tares++;
    }

    @Override
    public void digitalTare(int value) throws RemoteException {
        check();
        tares++;
    }

    @Override
    public void setUnitPrice(String price) throws RemoteException {
        check();
        unitPrice = price;
    }

    @Override
    public String getUnitPrice() throws RemoteException {
        check();
        return unitPrice;
    }

    @Override
    public int[] readAcceleData() throws RemoteException {
        check();
        return new int[3];
    }

    @Override
    public int readSealState() throws RemoteException {
        check();
        return 0;
    }
}
