// Stand-in for the frame callback of the serenegiant UVC library (the library is an AAR with native code).
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
