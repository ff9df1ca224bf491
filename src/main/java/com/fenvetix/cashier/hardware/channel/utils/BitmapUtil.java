package com.fenvetix.cashier.hardware.channel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvetix.cashier.hardware.channel.pigeon.NativePrinterGenerated;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

/** Bitmaps of ticket rows for the handset printers. */
public class BitmapUtil {
    /**
     * The image of an image row: the Base64 image in its text, scaled to imgWidth px wide (aspect kept)
     * when imgWidth &gt; 0; null when the text is empty or not an image.
     */
    @Nullable
    public static Bitmap getBitmap(@NonNull NativePrinterGenerated.TicketOriginRowContentEntry row) {
        if (TextUtils.isEmpty(row.getText())) {
            return null;
        }
        Bitmap bitmap;
        try {
            byte[] bytes = Base64.decode(row.getText(), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
        Long width = row.getImgWidth();
        if (bitmap == null || width == null || width <= 0 || width == bitmap.getWidth()) {
            return bitmap;
        }
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width.intValue(), height, true);
    }

    /** PNG, Base64 without line breaks. */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** A w x h QR code of text (UTF-8), black on white; null when it cannot be encoded. */
    @Nullable
    public static Bitmap createQRImage(String text, int w, int h) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }
}
