/*
 * Copies a YUV_420_888 camera Image into one contiguous direct ByteBuffer that a caller can reuse
 * between frames. Luma is written first, then the chroma planes, with type recording which chroma
 * layout was chosen. copyPlane reads each sample by row and pixel stride and writes it by absolute
 * index, so padding in the source rows is dropped.
 */
package yuv

import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer

/**
 * Copies a YUV_420_888 [Image] into one direct buffer: Y, then chroma. Chroma planes with pixel
 * stride 2 give interleaved V/U ([ImageFormat.NV21]), others planar U then V.
 */
class YuvBuffer(image: Image, dst: ByteBuffer?) {
    val type: Int
    val buffer: ByteBuffer

    init {
        val w = image.width
        val h = image.height
        // Full-size luma plus two quarter-size chroma planes. For example, 640×480 gives 307200 +
        // 2 × 76800 = 460800 bytes.
        val size = w * h * 3 / 2
        // A passed buffer is reused only when its capacity matches this frame size exactly, and
        // otherwise a new direct buffer is allocated.
        buffer = dst?.takeIf { it.capacity() == size } ?: ByteBuffer.allocateDirect(size)
        // All writes below use absolute indexes, so clear only resets position and limit for
        // whoever reads the buffer next.
        buffer.clear()
        val planes = image.planes
        copyPlane(planes[0], w, h, 0, 1)
        if (planes[1].pixelStride == 2 && planes[2].pixelStride == 2) {
            type = ImageFormat.NV21
            // V goes to the even bytes after luma and U to the odd bytes (line below), which gives
            // the VU interleaving of NV21.
            copyPlane(planes[2], w / 2, h / 2, w * h, 2)
            copyPlane(planes[1], w / 2, h / 2, w * h + 1, 2)
        } else {
            type = ImageFormat.YUV_420_888
            copyPlane(planes[1], w / 2, h / 2, w * h, 1)
            // Planar layout: U fills w*h up to w*h + w*h/4, then V follows. For 640×480, V starts
            // at 384000.
            copyPlane(planes[2], w / 2, h / 2, w * h + w * h / 4, 1)
        }
    }

    private fun copyPlane(plane: Image.Plane, w: Int, h: Int, offset: Int, step: Int) {
        val src = plane.buffer
        for (row in 0 until h) for (col in 0 until w) {
            // Source index example: row 2, col 3 with rowStride 648 and pixelStride 2 reads byte
            // 2*648 + 3*2 = 1302.
            buffer.put(offset + (row * w + col) * step, src.get(row * plane.rowStride + col * plane.pixelStride))
        }
    }
}
