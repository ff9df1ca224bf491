// Stand-in for Glide's byte array pool (served only as an AAR).
package com.bumptech.glide.load.engine.bitmap_recycle;

public interface ArrayPool {
}
