// Stand-in for the device's YuvImage JPEG encoder (Robolectric shadow; under legacy graphics the native
// encoder writes nothing): the NV21 picture within the rect becomes a real JPEG through javax.imageio.
package host;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject YuvImage real;

    /**
     * Android throws IllegalArgumentException when the rect is not inside the image; this stub
     * makes no such check.
     */
    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        int w = real.getWidth();
        // Rows are taken as exactly width bytes apart, ignoring the YuvImage strides, and a YUY2
        // image is read as planar U-then-V.
        int[] argb = ShadowYuvToRgb.argb(real.getYuvData(), w, real.getHeight(), real.getYuvFormat() == ImageFormat.NV21);
        BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rect.width(), rect.height(), argb, rect.top * w + rect.left, w);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }
}
