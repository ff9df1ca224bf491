/*
 * Callback that the scale service invokes over binder. It unpacks the packed status integer into
 * boolean flags before handing values to the subclass's abstract getResult, getPrice and
 * getStatus.
 */
package com.sunmi.scalelibrary;

import android.os.RemoteException;

import com.sunmi.electronicscaleservice.ScaleCallback;

public abstract class ScaleResult extends ScaleCallback.Stub {
    public abstract void getResult(int weight, int unit, boolean isStable) ;

    public abstract void getPrice(int weight, int unit, int unitPrice, String unitJe, String totalJe,
            boolean hasStabled, boolean isZero) ;

    public abstract void getStatus(boolean isCenterZero, boolean isUpLoad, boolean isDownLoad,
            boolean isConstantTem);
    
    @Override
    public void getData(int weight, int unit, int status) {
        // Bit 0 marks a stable reading and bits 1 to 4 feed getStatus; for example, status 0x05
        // gives stable, not centre-zero, upload true.
        boolean isStable = (status & 0x01) == 0x01;
        getResult(weight, unit, isStable);
        getStatus((status & 0x02) > 0, (status & 0x04) > 0, (status & 0x08) > 0 , (status & 0x10) > 0);
    }

    @Override
    public void error(int code) {
    }

    @Override
    public void getPrice(int weight, int unitPrice, int unit, String unitJe, String totalJe, int status) throws RemoteException {
        // Price updates are dropped when any of bits 2 to 4 is set: 0x03 passes as stable and
        // zero, while 0x07 is ignored.
        if((status & 0x1C) == 0){
            boolean hasStabled = (status & 0x01) == 0x01;
            boolean isZero = (status & 0x02) == 0x02;
            // The incoming order is unitPrice then unit, and the abstract method takes unit first.
            getPrice(weight, unit, unitPrice, unitJe, totalJe, hasStabled, isZero);
        }
    }
}
