// Stand-in for Glide's ImageHeaderParser interface (served only as an AAR).
package com.bumptech.glide.load;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

public interface ImageHeaderParser {
    /**
     * Unlike Glide's enum, these types have no hasAlpha method.
     */
    enum ImageType { GIF, JPEG, PNG, PNG_A, WEBP, WEBP_A, UNKNOWN }

    ImageType getType(InputStream is) throws IOException;

    ImageType getType(ByteBuffer buffer) throws IOException;

    int getOrientation(InputStream is, ArrayPool byteArrayPool) throws IOException;

    int getOrientation(ByteBuffer buffer, ArrayPool byteArrayPool) throws IOException;
}
