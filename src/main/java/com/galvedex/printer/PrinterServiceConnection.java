/*
 * Adapts Android's ServiceConnection to printer-service events: a non-null binder is converted
 * with asInterface and passed to onBound, and every disconnect calls onUnbound.
 */
package com.galvedex.printer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class PrinterServiceConnection implements ServiceConnection {

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    if (service != null) {
      onBound(INeoPrinterService.NeoPrinterServiceStub.asInterface(service));
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    onUnbound();
  }

  protected abstract void onBound(INeoPrinterService service);

  protected abstract void onUnbound();
}
