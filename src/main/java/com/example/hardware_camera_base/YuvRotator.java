/*
 * Rearranges NV21 frames: mirroring and rotation by 90, 180 or 270 degrees. Each method allocates
 * a new array of the input's length and moves the width*height Y plane pixel by pixel. It then
 * moves the interleaved chroma plane in two-byte pairs, keeping V before U. Width and height must
 * be even and describe the input; after 90 or 270 degrees the output is height wide and width
 * tall.
 */
package com.example.hardware_camera_base;

public abstract class YuvRotator {

    /**
     * 左右镜像翻转
     * */
    public static byte[] mirrorNv21(byte[] nv21Data, int width, int height) {
        byte[] mirrorData = new byte[nv21Data.length];
        int ySize = width * height;

        // 处理Y分量
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Example with width 4: destination column 0 takes source column 3.
                int srcIndex = row * width + (width - 1 - col);
                int dstIndex = row * width + col;
                mirrorData[dstIndex] = nv21Data[srcIndex];
            }
        }

        // 处理UV分量
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width; col += 2) {
                int srcUV = ySize + row * width + col;
                // Pairs move as a unit: with width 4 the pair at offset 0 goes to offset 2, so
                // chroma columns are mirrored without swapping V and U.
                int dstUV = ySize + row * width + (width - 2 - col);
                mirrorData[dstUV] = nv21Data[srcUV];
                mirrorData[dstUV + 1] = nv21Data[srcUV + 1];
            }
        }
        return mirrorData;
    }


    /**
     * 180度旋转NV21数据
     */
    public static byte[] rotateNv21180(byte[] nv21Data, int width, int height) {
        byte[] dst = new byte[nv21Data.length];
        int ySize = width * height;
        int dstIndex = 0;

        // 处理Y平面（倒序读取实现180度旋转）
        for (int i = height - 1; i >= 0; i--) {
            for (int j = width - 1; j >= 0; j--) {
                // Reading rows bottom-up and columns right to left reverses the Y plane.
                dst[dstIndex++] = nv21Data[i * width + j];
            }
        }

        // 处理UV平面（倒序读取，保持YUV顺序）
        for (int i = height / 2 - 1; i >= 0; i--) {
            for (int j = width - 2; j >= 0; j -= 2) {
                dst[dstIndex++] = nv21Data[ySize + i * width + j];     // V
                dst[dstIndex++] = nv21Data[ySize + i * width + j + 1]; // U
            }
        }

        return dst;
    }


    /**
     * 270度旋转NV21数据
     */
    public static byte[] rotateNv21270(byte[] nv21Data, int width, int height) {
        byte[] dst = new byte[nv21Data.length];
        int ySize = width * height;
        int dstIndex = 0;

        // 处理Y平面
        for (int i = width - 1; i >= 0; i--) {
            // Output row k is source column width-1-k read top to bottom; with width 4 and height
            // 2 the first output row is src[3], src[7].
            for (int j = 0; j < height; j++) {
                dst[dstIndex++] = nv21Data[j * width + i];
            }
        }

        // 处理UV平面（跳步读取）
        for (int i = width - 2; i >= 0; i -= 2) {
            // j runs from height to height*3/2 and height is subtracted again, so this walks
            // chroma rows 0 to height/2-1.
            for (int j = height; j < height / 2 + height; j++) {
                dst[dstIndex++] = nv21Data[ySize + (j - height) * width + i];     // V
                dst[dstIndex++] = nv21Data[ySize + (j - height) * width + i + 1]; // U
            }
        }

        return dst;
    }

    /**
     * 90度旋转NV21数据
     */
    public static byte[] rotateNv2190(byte[] nv21Data, int width, int height) {
        byte[] dst = new byte[nv21Data.length];
        int ySize = width * height;
        int dstIndex = 0;

        // 处理Y平面
        for (int i = 0; i < width; i++) {
            for (int j = height - 1; j >= 0; j--) {
                // Output row i is source column i read bottom-up; with width 4 and height 2 the
                // first output row is src[4], src[0].
                dst[dstIndex++] = nv21Data[j * width + i];
            }
        }

        // 处理UV平面
        for (int i = 0; i < width; i += 2) {
            for (int j = height / 2 - 1; j >= 0; j--) {
                dst[dstIndex++] = nv21Data[ySize + j * width + i];     // V
                dst[dstIndex++] = nv21Data[ySize + j * width + i + 1]; // U
            }
        }

        return dst;
    }
}
