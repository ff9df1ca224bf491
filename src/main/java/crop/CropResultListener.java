/*
 * Receives either a cropped bitmap with its info and input and output URIs, or an exception.
 */
package crop;

import android.graphics.Bitmap;
import android.net.Uri;

import bitmapinfo.BitmapInfo;

public interface CropResultListener {
    void onCropped(Bitmap bitmap, BitmapInfo info, Uri inputUri, Uri outputUri);

    void onFailure(Exception exception);
}
