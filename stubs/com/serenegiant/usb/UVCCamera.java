// Stand-in for the serenegiant UVC library's camera class: only the pixel format constant the callers use.
package com.serenegiant.usb;

public class UVCCamera {
    public static final int PIXEL_FORMAT_NV21 = 5;
}
