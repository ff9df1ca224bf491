package bitmapinfo;

/**
 * Information about a cropped bitmap, handed to CropResultListener.onCropped.
 */
public class BitmapInfo {
}
