/*
 * Checks YuvToRgbConverter on YUV_420_888 frames built in memory: frame() wraps three planes in an
 * anonymous Image, and plane() fills a direct buffer with a single byte value. The same 4×2 frame
 * is converted once with chroma pixel stride 1 and once with stride 2, and the pixel at (3, 1)
 * must come out the same reddish colour both times.
 */
package yuv;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YuvToRgbConverterTest {
    /** A YUV_420_888 frame of one colour; chroma planes with the given pixel stride. */
    static Image frame(int w, int h, int y, int u, int v, int chromaStride) {
        // Chroma is subsampled 2×2; for w 4, h 2 and stride 2, each chroma plane is one row of
        // 4/2·2 = 4 bytes.
        Image.Plane[] planes = {plane(w, h, w, 1, y), plane(w / 2 * chromaStride, h / 2, w / 2 * chromaStride, chromaStride, u),
                plane(w / 2 * chromaStride, h / 2, w / 2 * chromaStride, chromaStride, v)};
        return new Image() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return w; }
            public int getHeight() { return h; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return planes; }
            public void close() { }
        };
    }

    static Image.Plane plane(int rowBytes, int rows, int rowStride, int pixelStride, int value) {
        ByteBuffer b = ByteBuffer.allocateDirect(rowBytes * rows);
        // An absolute put leaves the buffer's position at 0, so the converter reads from the
        // start.
        for (int i = 0; i < b.capacity(); i++) b.put(i, (byte) value);
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return pixelStride; }
            public ByteBuffer getBuffer() { return b; }
        };
    }

    /** Y 128, U 128, V 255: red at full, blue at the grey level; a U/V swap would turn it blue. */
    private static void assertReddish(YuvToRgbConverter converter, int chromaStride) {
        Bitmap out = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        converter.convert(frame(4, 2, 128, 128, 255, chromaStride), out);
        // The bottom-right pixel shows that the conversion reaches the last row and column.
        int p = out.getPixel(3, 1);
        assertEquals(Color.rgb(255, 27, 130), p);
    }

    @Test
    public void convertsPlanarAndInterleavedFrames() {
        YuvToRgbConverter converter = new YuvToRgbConverter(RuntimeEnvironment.getApplication());
        assertReddish(converter, 1);
        assertReddish(converter, 2);
    }
}
