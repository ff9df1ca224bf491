// Stand-in for the device's RenderScript YUV-to-RGB intrinsic (Robolectric shadows; Robolectric's own
// RenderScript shadow creates contexts and allocations but moves no data).
package host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

public final class ShadowYuvToRgb {
    /** Keeps the bytes copied in (YUV) or the pixels computed (ARGB). */
    @Implements(Allocation.class)
    public static class ShadowAllocation {
        @RealObject Allocation real;
        byte[] bytes;
        int[] argb;

        @Implementation
        protected void copyFrom(byte[] data) {
            bytes = data.clone();
        }

        @Implementation
        protected void copyTo(Bitmap bitmap) {
            Type t = real.getType();
            bitmap.setPixels(argb, 0, t.getX(), 0, 0, t.getX(), t.getY());
        }
    }

    /** BT.601 conversion of an NV21 or planar U-then-V input. */
    @Implements(ScriptIntrinsicYuvToRGB.class)
    public static class ShadowIntrinsic {
        private Allocation input;

        @Implementation
        protected void setInput(Allocation in) {
            input = in;
        }

        @Implementation
        protected void forEach(Allocation out) {
            Type t = input.getType();
            byte[] d = ((ShadowAllocation) Shadow.extract(input)).bytes;
            ((ShadowAllocation) Shadow.extract(out)).argb = argb(d, t.getX(), t.getY(), t.getYuv() == ImageFormat.NV21);
        }
    }

    /** BT.601 ARGB pixels of a w × h NV21 (V/U interleaved) or, with {@code nv21} false, planar U-then-V image. */
    static int[] argb(byte[] d, int w, int h, boolean nv21) {
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = (y / 2) * (w / 2) + x / 2;
                int u, v;
                if (nv21) {
                    v = d[w * h + 2 * c] & 0xFF;
                    u = d[w * h + 2 * c + 1] & 0xFF;
                } else {
                    u = d[w * h + c] & 0xFF;
                    v = d[w * h + w * h / 4 + c] & 0xFF;
                }
                float l = 1.164f * ((d[y * w + x] & 0xFF) - 16);
                argb[y * w + x] = 0xFF000000 | clamp(l + 1.596f * (v - 128)) << 16
                        | clamp(l - 0.813f * (v - 128) - 0.391f * (u - 128)) << 8 | clamp(l + 2.018f * (u - 128));
            }
        }
        return argb;
    }

    private static int clamp(float f) {
        return Math.max(0, Math.min(255, Math.round(f)));
    }
}
