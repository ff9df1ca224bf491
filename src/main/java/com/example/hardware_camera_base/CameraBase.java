/*
 * Empty abstract class with no fields or methods.
 */
package com.example.hardware_camera_base;

public abstract class CameraBase {

}
