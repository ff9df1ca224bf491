/*
 * Contract between CameraPlugin and a camera backend: open returns a texture id or null, two
 * listener slots receive frames as width, height and bytes, and a true result from
 * closePreviewTexture makes the plugin stop the camera.
 */
package com.example.hardware_camera_base;

import android.util.Size;

import io.flutter.view.TextureRegistry;

public interface CameraController {
    String getCameraId();

    Long open(String cameraId, TextureRegistry textureRegistry, Size size, CameraRotation rotation);

    void setCameraDataPredisposeTask(CameraDataListener dataPredisposeListener);

    void setOnCameraDataCallback(CameraDataListener onCameraDataListener);

    String saveJpegImage(int width, int height, int qua, byte[] data);

    boolean closePreviewTexture(String tagName);

    void release();

    interface CameraDataListener {
        void onCameraData(int width, int height, byte[] bytes);
    }
}
