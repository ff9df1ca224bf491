/*
 * Turns an NV21 frame into a Bitmap by compressing it to JPEG in memory at the given quality (0 to
 * 100) and decoding the JPEG again, so the Bitmap carries the compression loss. Width and height
 * must match the data's layout.
 */
package com.example.hardware_camera_base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

public abstract class YuvBitmapConverter {
    //转换为bitmap
    public static Bitmap nv21ToBitmap(int width, int height, int quality, byte[] data) {
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        // 转换为 JPEG 并压缩（不保存文件）
        yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()),
                quality, byteOutput);
        byte[] jpegData = byteOutput.toByteArray();
        // 解码为 Bitmap
        return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
    }

}
