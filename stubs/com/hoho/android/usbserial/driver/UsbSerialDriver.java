// Stand-in for usb-serial-for-android's driver interface.
package com.hoho.android.usbserial.driver;

import java.util.List;

public interface UsbSerialDriver {
    List<UsbSerialPort> getPorts();
}
