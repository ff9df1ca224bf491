// Stand-in for the herohan UVC library's CameraHelper (the real one drives USB video devices through native code).
package com.herohan.uvcapp;

import android.app.ActivityThread;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the UsbManager's video-class devices; openCamera answers on the main looper; while previewing a
 * worker thread hands {@link #scene} (an NV21 frame of the preview size, set by a test) to the frame
 * callback about 30 times a second. Records calls and surfaces in static lists; {@link #refuseOpen}
 * makes openCamera answer onCancel.
 */
public class CameraHelper implements ICameraHelper {
    public static volatile byte[] scene;
    public static volatile boolean refuseOpen;
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public static final List<Object> surfaces = Collections.synchronizedList(new ArrayList<>());

    private final Handler main = new Handler(Looper.getMainLooper());
    private StateCallback stateCallback;
    private UsbDevice device;
    private Size previewSize;
    private volatile IFrameCallback frameCallback;
    private volatile boolean previewing;

    public static void reset() {
        scene = null;
        refuseOpen = false;
        calls.clear();
        surfaces.clear();
    }

    public List<UsbDevice> getDeviceList() {
        UsbManager manager = (UsbManager) ActivityThread.currentApplication().getSystemService(Context.USB_SERVICE);
        List<UsbDevice> list = new ArrayList<>();
        for (UsbDevice usbDevice : manager.getDeviceList().values()) {
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                    list.add(usbDevice);
                    break;
                }
            }
        }
        return list;
    }

    public void setStateCallback(StateCallback callback) {
        stateCallback = callback;
    }

    public void selectDevice(UsbDevice usbDevice) {
        device = usbDevice;
    }

    public void setPreviewSize(int width, int height) {
        previewSize = new Size(width, height);
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public void openCamera() {
        calls.add("openCamera");
        final UsbDevice opened = device;
        main.post(() -> {
            if (stateCallback == null) return;
            if (refuseOpen) {
                stateCallback.onCancel(opened);
            } else {
                stateCallback.onDeviceOpen(opened, true);
                stateCallback.onCameraOpen(opened);
            }
        });
    }

    public void addSurface(Object surface, boolean isRecordable) {
        calls.add("addSurface");
        surfaces.add(surface);
    }

    public void removeSurface(Object surface) {
        calls.add("removeSurface");
        surfaces.remove(surface);
    }

    /**
     * pixelFormat is ignored: frames arrive as the scene bytes, unlike the library, which converts
     * them to the requested format.
     */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        frameCallback = callback;
    }

    public void startPreview() {
        calls.add("startPreview");
        if (previewing) return;
        previewing = true;
        new Thread(() -> {
            while (previewing) {
                byte[] frame = scene;
                IFrameCallback callback = frameCallback;
                if (frame != null && callback != null) callback.onFrame(ByteBuffer.wrap(frame.clone()));
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "uvc-preview").start();
    }

    public void closeCamera() {
        calls.add("closeCamera");
        previewing = false;
        final UsbDevice closed = device;
        main.post(() -> {
            if (stateCallback != null) stateCallback.onCameraClose(closed);
        });
    }

    public void release() {
        calls.add("release");
        previewing = false;
    }
}
