/*
 * Shared base for camera implementations. Subclasses do the actual opening through the abstract
 * open(TextureRegistry, Size), while this class stores the camera id and rotation, supplies a
 * lazily started background handler and chooses preview sizes. Frames given to dispatchCameraData
 * are rotated by the stored rotation, then passed first to a one-shot predispose task and then to
 * the lasting data callback. release frees the registered surface textures and stops the handler
 * thread. saveJpegImage writes a frame as a JPEG into the cache directory.
 */
package com.example.hardware_camera_base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.Logger;

import com.example.flutter_scaffold.LogLevel;

import io.flutter.view.TextureRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class AbsCameraHolder implements CameraController{
    /**
     * Holds a random UUID until open replaces it with the caller's id.
     */
    private String cameraId = UUID.randomUUID().toString();

    protected final Activity activity;
    private Handler cameraHandler;
    /**
     * Runs for one frame only and is cleared after it fires.
     */
    private CameraDataListener cameraDataPredisposeTask;
    private CameraDataListener cameraDataCallback;

    /**
     * 添加的SurfaceTexture
     */
    private final Map<String, SurfaceTexture> addedSurfaceTextureMap = new HashMap<>();

    /**
     * Returns the live map, so entries callers add here are released and removed by release.
     */
    public Map<String, SurfaceTexture> getAddedSurfaceTextureMap() {
        return addedSurfaceTextureMap;
    }

    AbsCameraHolder(Activity activity){
        this.activity = activity;
    }

    /**
     * Orders sizes from largest to smallest area. For example, 1920x1080 sorts before 1280x720
     * because signum(921600 - 2073600) is -1.
     */
    private static final class SizeAreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) rhs.getWidth() * rhs.getHeight() -
                    (long) lhs.getWidth() * lhs.getHeight());
        }
    }

    private static int compareSecondValues(Pair<Size, Integer> lhs, Pair<Size, Integer> rhs) {
        return lhs.second - rhs.second;
    }

    // 按面积从大到小（会直接排序传入的数组），取比例一致且宽度不小于目标宽度的第一个尺寸；找不到则取比例最接近的尺寸
    protected Size chooseOptimalSize(Size[] choices, int width, int height, String tag) {
        List<Size> choiceList = Arrays.asList(choices);
        StringBuilder str = new StringBuilder();

        // The ratio is width/height times 100, truncated. For 1920x1080 this gives 177, and
        // 1280x720 also gives 177.
        int ratio = (int) (width * 100.0 / height);
        logI(tag,"to find: w:" + width + "  h:" + height + "  ratio:" + ratio);
        Size bestSize = null;

        Collections.sort(choiceList, new SizeAreaComparator());
        List<Pair<Size, Integer>> candidates = new ArrayList<>();
        // The loop sees the sorted order because the list from Arrays.asList writes through to the
        // array. The first match is therefore the largest size with the same ratio.
        for (Size option : choices) {
            str.append(option.toString()).append(", ");
            int optionRatio = (int) (option.getWidth() * 100.0 / option.getHeight());
            // With a 1920x1080 target, 1280x720 has the right ratio but is too narrow, while
            // 1920x1080 qualifies.
            if (bestSize == null &&
                    optionRatio == ratio &&
                    option.getWidth() >= width) {
                bestSize = option;
            }
            candidates.add(new Pair<>(option, Math.abs(ratio - optionRatio)));
        }
        logI(tag,"camera support size:" + str);
        if (bestSize != null) {
            logI(tag,"camera find OptimalSize: " + bestSize);
            return bestSize;
        }
        // This fallback needs a non-empty choices array, or Collections.min throws. On equal ratio
        // gaps, the earlier and so larger size wins.
        bestSize = Collections.min(candidates, (lhs, rhs) -> compareSecondValues(lhs, rhs)).first;
        logI(tag,"camera refind OptimalSize: " + bestSize);
        return bestSize;
    }
    /**
     * Takes an NV21 frame of the given size and rotates it before anyone else sees it. With no
     * rotation the same array is passed on.
     */
    protected void dispatchCameraData(final int width, final int height, final byte[] data) {
        byte[] nv21Rotate;
        int widthRotate, heightRotate;

        if (rotation == CameraRotation.rotation_90) {
            nv21Rotate = YuvRotator.rotateNv2190(data, width, height);
        } else if (rotation == CameraRotation.rotation_180) {
            nv21Rotate = YuvRotator.rotateNv21180(data, width, height);
        } else if (rotation == CameraRotation.rotation_270) {
            nv21Rotate = YuvRotator.rotateNv21270(data, width, height);
        } else {
            nv21Rotate = data;
        }

        // Quarter-turn rotations swap the dimensions, so a 640x480 frame at 90 degrees is reported
        // as 480x640.
        if (rotation == CameraRotation.rotation_90 || rotation == CameraRotation.rotation_270) {
            widthRotate = height;
            heightRotate = width;
        } else {
            widthRotate = width;
            heightRotate = height;
        }
        // The predispose task sees the frame before the regular callback does.
        tryToRunCameraDataPredisposeTask(widthRotate, heightRotate, nv21Rotate);
        if(cameraDataCallback != null)cameraDataCallback.onCameraData(widthRotate, heightRotate, nv21Rotate);
    }

    @Override
    public String getCameraId() {
        return cameraId;
    }

    /**
     * Starts the background thread on first use only. After release nulls the handler, the next
     * call starts a new thread.
     */
    protected Handler getCameraHandler(){
        if(cameraHandler == null){
            HandlerThread cHandlerThread = new HandlerThread("cHandlerThread");
            cHandlerThread.start();
            cameraHandler = new Handler(cHandlerThread.getLooper());
        }
        return cameraHandler;
    }

    @Nullable
    @Override
    public Long open(String cameraId, TextureRegistry textureRegistry, @NonNull Size size, @NonNull CameraRotation rotation) {
        this.cameraId = cameraId;
        // The rotation is stored before the subclass opens the camera, so frames dispatched during
        // opening already use it.
        this.rotation = rotation;
        logI("AbsCameraHolder","cameraId:" +cameraId);
        return open(textureRegistry, size);
    }

    @Override
    public void release() {
        for (SurfaceTexture value : getAddedSurfaceTextureMap().values()) {
            value.release();
        }
        getAddedSurfaceTextureMap().clear();
        if(cameraHandler != null){
            cameraHandler.getLooper().quit();
            cameraHandler = null;
        }
    }

    @Override
    public String saveJpegImage(int width, int height, int quality, byte[] data) {
        // Each capture goes to the same fixed path, replacing the previous image.
        File file = new File(activity.getCacheDir(), "cameraCapture");
        if (!file.exists()) {
            file.mkdirs();
        }
        File mFile = new File(file, "cameraCapture.jpg");
        logI("AbsCameraHolder","camera capture Path: " + mFile.getPath());
        try {
            if (mFile.exists()) {
                mFile.delete();
            }
            mFile.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(mFile);
            try {
                // The quality value is passed both to the NV21 conversion and to the JPEG
                // compressor.
                Bitmap bitmap = YuvBitmapConverter.nv21ToBitmap(width,height,quality,data);
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality,fileOutputStream);
            } finally {
                fileOutputStream.close();
            }
        } catch (Exception e) {
            logI("AbsCameraHolder","camera capture error: " + e);
            // Any failure during writing returns "" instead of a path.
            return "";
        }
        return mFile.getPath();
    }

    @Override
    public void setOnCameraDataCallback(CameraDataListener cameraDataCallback) {
        this.cameraDataCallback = cameraDataCallback;
    }

    /**
     * Returns whatever the subclass's opening produces. The overload above passes its result back
     * to the caller unchanged.
     */
    public abstract Long open(TextureRegistry textureRegistry, Size previewSize);

    /**
     * Falls back to the platform log if Logger.log throws.
     */
    public void logI(String tag, String msg){
        try {
            Logger.log(LogLevel.i,tag,msg);
        }catch (Exception e){
            Log.i(tag, msg);
        }

    }


    public void logE(String tag, String msg){
        try {
            Logger.log(LogLevel.e,tag,msg);
        }catch (Exception e){
            Log.e(tag, msg);
        }
    }

    /**
     * Defaults to no rotation until open sets it.
     */
    private @NonNull
    CameraRotation rotation = CameraRotation.rotation_0;

    @NonNull
    public CameraRotation getRotation() {
        return rotation;
    }


    @Override
    public final void setCameraDataPredisposeTask(CameraDataListener cameraDataPredisposeTask) {
        this.cameraDataPredisposeTask = cameraDataPredisposeTask;
    }

    protected void tryToRunCameraDataPredisposeTask(final int width, final int height, final byte[] data) {
        if(cameraDataPredisposeTask != null){
            cameraDataPredisposeTask.onCameraData(width, height, data);
            cameraDataPredisposeTask = null;
        }
    }
}
