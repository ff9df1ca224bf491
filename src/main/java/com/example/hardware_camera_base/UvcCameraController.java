/*
 * Finds the USB camera whose vendor and product ids match the camera id, opens it once and waits
 * for its open callback, then on every open call registers a new Flutter surface texture, adds its
 * Surface to the preview and sets an NV21 frame callback. closePreviewTexture drops one texture
 * and reports whether none remain; release closes the camera and every Surface. cameraOpened
 * decides whether open builds a new CameraHelper, and surfaceMap and the holder's texture map are
 * both keyed by the texture id as a string.
 */
package com.example.hardware_camera_base;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.util.Size;
import android.view.Surface;

import com.herohan.uvcapp.CameraHelper;
import com.herohan.uvcapp.ICameraHelper;
import com.serenegiant.usb.UVCCamera;

import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Drives one USB (UVC) camera found by its "vendorId-productId" id. Every open adds one preview
 * texture; frames arrive as NV21 of the preview size and are dispatched like camera2 frames.
 */
public class UvcCameraController extends AbsCameraHolder {
    private final String logTag = "uvc";
    private CameraHelper cameraHelper;
    /**
     * Set only when the open callback arrives within the wait; while it is true, later opens reuse
     * cameraHelper and only add a texture.
     */
    private boolean cameraOpened = false;
    //预览纹理对应的Surface
    private final Map<String, Surface> surfaceMap = new HashMap<>();

    public UvcCameraController(Activity activity) {
        super(activity);
    }

    /**
     * Blocks up to 5 s for the camera to open; its callbacks arrive on the main looper, so this must
     * not run on the main thread.
     */
    @Override
    public Long open(TextureRegistry textureRegistry, Size previewSize) {
        if (!cameraOpened) {
            cameraHelper = new CameraHelper();
            UsbDevice device = null;
            for (UsbDevice usbDevice : cameraHelper.getDeviceList()) {
                // Ids are compared in decimal, e.g. vendor 1133 and product 2085 give "1133-2085";
                // if several devices match, the last one in the list wins.
                if (getCameraId().equals(usbDevice.getVendorId() + "-" + usbDevice.getProductId())) device = usbDevice;
            }
            if (device == null) {
                logE(logTag, "no usb camera " + getCameraId());
                return null;
            }
            // Capacity 1 keeps the first of onCameraOpen (true) or onCancel (false); a later offer
            // finds the queue full and is dropped.
            LinkedBlockingQueue<Boolean> openQueue = new LinkedBlockingQueue<>(1);
            cameraHelper.setStateCallback(new ICameraHelper.StateCallback() {
                @Override
                public void onAttach(UsbDevice device) {
                }

                @Override
                public void onDeviceOpen(UsbDevice device, boolean isFirstOpen) {
                }

                @Override
                public void onCameraOpen(UsbDevice device) {
                    openQueue.offer(true);
                }

                @Override
                public void onCameraClose(UsbDevice device) {
                }

                @Override
                public void onDeviceClose(UsbDevice device) {
                }

                @Override
                public void onDetach(UsbDevice device) {
                }

                @Override
                public void onCancel(UsbDevice device) {
                    openQueue.offer(false);
                }
            });
            cameraHelper.selectDevice(device);
            cameraHelper.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
            cameraHelper.openCamera();
            try {
                // A timeout makes poll return null, which counts as failure; an interruption also
                // leaves cameraOpened false, so open returns null.
                cameraOpened = Boolean.TRUE.equals(openQueue.poll(5, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                logE(logTag, "open interrupted: " + e);
            }
            if (!cameraOpened) return null;
        }
        TextureRegistry.SurfaceTextureEntry entry = textureRegistry.createSurfaceTexture();
        SurfaceTexture texture = entry.surfaceTexture();
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        // Both maps use the texture id as key, the same string closePreviewTexture later receives
        // as tagName.
        getAddedSurfaceTextureMap().put("" + entry.id(), texture);
        Surface surface = new Surface(texture);
        surfaceMap.put("" + entry.id(), surface);
        cameraHelper.addSurface(surface, false);
        cameraHelper.startPreview();
        // The preview size is read on each frame, and the buffer's remaining bytes are copied out
        // before dispatch.
        cameraHelper.setFrameCallback(buffer -> {
            com.serenegiant.usb.Size size = cameraHelper.getPreviewSize();
            byte[] nv21 = new byte[buffer.remaining()];
            buffer.get(nv21);
            dispatchCameraData(size.width, size.height, nv21);
        }, UVCCamera.PIXEL_FORMAT_NV21);
        return entry.id();
    }

    @Override
    public boolean closePreviewTexture(String tagName) {
        Surface surface = surfaceMap.remove(tagName);
        if (surface != null) {
            cameraHelper.removeSurface(surface);
            surface.release();
        }
        getAddedSurfaceTextureMap().remove(tagName);
        // Returns true when no texture remains, including when tagName was unknown and the map was
        // already empty.
        return getAddedSurfaceTextureMap().isEmpty();
    }

    @Override
    public void release() {
        if (cameraHelper != null) {
            cameraHelper.closeCamera();
            cameraHelper.release();
        }
        for (Surface surface : surfaceMap.values()) surface.release();
        surfaceMap.clear();
        // Reset so the next open builds a fresh CameraHelper and waits for the open callback
        // again.
        cameraOpened = false;
        super.release();
    }
}
