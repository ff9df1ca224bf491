/*
 * Converts a YUV camera Image into an RGBA Bitmap with the RenderScript YUV-to-RGB intrinsic.
 * YuvBuffer gathers the image data into one ByteBuffer and is handed the buffer from the previous
 * call to reuse. The input allocation, output allocation and byte array are kept across calls and
 * rebuilt only when the size, format or buffer capacity changes. convert is synchronized because
 * every call shares these fields.
 */
package yuv

import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.renderscript.Type
import java.nio.ByteBuffer

/**
 * Converts a YUV [Image] to an RGB [Bitmap] using RenderScript.
 */
class YuvToRgbConverter(context: Context) {
    private val renderScript = RenderScript.create(context)

    /**
     * Both allocations are rebuilt whenever matchesAllocation returns false.
     */
    private var yuvInput: Allocation? = null
    private var rgbOutput: Allocation? = null
    private var yuvBytes: ByteArray = ByteArray(0)

    private val yuvToRgb = ScriptIntrinsicYuvToRGB.create(
        renderScript, Element.U8_4(renderScript)
    )

    private var cachedBuffer: ByteBuffer? = null

    /**
     * A null yuvInput makes the run block null, and `== true` turns that into false, so the first
     * call always allocates.
     */
    private fun matchesAllocation(image: Image, yuvBuffer: YuvBuffer) = yuvInput?.run {
        type.x == image.width &&
        type.y == image.height &&
        type.yuv == yuvBuffer.type &&
        // the byte array must also fit the buffer
        yuvBytes.size == yuvBuffer.buffer.capacity()
    } == true

    @Synchronized fun convert(image: Image, output: Bitmap) {
        val yuvBuffer = YuvBuffer(image, cachedBuffer)
        cachedBuffer = yuvBuffer.buffer // cache for later reuse

        if (!matchesAllocation(image, yuvBuffer)) {
            yuvInput = Allocation.createTyped(renderScript, Type.Builder(
                renderScript, Element.U8(renderScript)
            ).setX(image.width).setY(image.height)
                .setYuvFormat(yuvBuffer.type)
                .create(), Allocation.USAGE_SCRIPT)
            // Sized to the buffer's capacity so the later get fills it exactly.
            yuvBytes = ByteArray(yuvBuffer.buffer.capacity())

            rgbOutput = Allocation.createTyped(renderScript, Type.Builder(
                renderScript, Element.RGBA_8888(renderScript)
            ).setX(image.width).setY(image.height)
                .create(), Allocation.USAGE_SCRIPT)
        }

        // Reads yuvBytes.size bytes from the buffer's current position.
        yuvBuffer.buffer.get(yuvBytes)
        yuvInput!!.copyFrom(yuvBytes)

        yuvToRgb.setInput(yuvInput)
        yuvToRgb.forEach(rgbOutput)

        // The output bitmap must have the image's width and height to receive the RGBA allocation.
        rgbOutput!!.copyTo(output)
    }
}
