// Stand-in for the herohan UVC library's camera helper interface: the state callback its callers implement.
package com.herohan.uvcapp;

import android.hardware.usb.UsbDevice;

public interface ICameraHelper {
    interface StateCallback {
        void onAttach(UsbDevice device);

        void onDeviceOpen(UsbDevice device, boolean isFirstOpen);

        void onCameraOpen(UsbDevice device);

        void onCameraClose(UsbDevice device);

        void onDeviceClose(UsbDevice device);

        void onDetach(UsbDevice device);

        void onCancel(UsbDevice device);
    }
}
