/*
 * Camera rotations in quarter turns, each pairing an index value with its angle in degrees.
 */
package com.example.hardware_camera_base;

public enum CameraRotation {
    rotation_0(0, 0),
    rotation_90(1, 90),
    rotation_180(2, 180),
    rotation_270(3, 270);

    final int value;
    final int rotation;
    CameraRotation(int value, int rotation){
        this.value = value;
        this.rotation = rotation;
    }

    /**
     * Unknown indexes such as 4 or -1 fall back to rotation_0 instead of failing.
     */
    public static CameraRotation ofValue(int value){
        for (CameraRotation rotation : CameraRotation.values()) {
            if(rotation.value == value)return rotation;
        }
        return rotation_0;
    }
}
