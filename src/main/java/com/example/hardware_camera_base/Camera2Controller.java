/*
 * Runs one camera2 device for preview and frame capture. open picks a stream size and creates a
 * YUV ImageReader on first use. It then opens the device and blocks on a one-slot queue until the
 * capture session is configured, and returns the new Flutter texture id. Calling open again while
 * the device is open adds another texture window by rebuilding the session. Every session targets
 * the reader plus all registered textures. Each frame goes through onImageAvailable, which
 * converts it to NV21, rotates it by the sensor orientation, mirrors front cameras and hands it to
 * the base class.
 */
package com.example.hardware_camera_base;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;

import io.flutter.view.TextureRegistry;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Registered as its own ImageReader listener in open, so preview frames arrive in onImageAvailable
 * on the handler from getCameraHandler.
 */
public class Camera2Controller extends AbsCameraHolder implements ImageReader.OnImageAvailableListener {
    /**
     * Non-null once onOpened has run; open checks it to choose between opening the device and
     * adding a window to the running one.
     */
    private CameraDevice cameraDevice;
    /**
     * Replaced each time createPreviewSession runs; the previous session is closed before a new
     * one is built.
     */
    private CameraCaptureSession captureSession;
    /**
     * Created once, at the size chosen on the first open, and kept across later opens, so added
     * windows reuse its width and height.
     */
    private ImageReader imageReader;
    private final String logTag = "camera2";
    //是否前置摄像头
    private boolean frontFacing = false;
    //相机原始旋转角度
    private int sensorOrientation = 0;
    //预览宽高是否与相机宽高相反
    private boolean swapDimensions = false;
    //当前会话中预览纹理的Surface
    private final List<Surface> previewSurfaces = new ArrayList<>();

    //将相机数据转换为nv21
    private byte[] convertToNv21(Image image) {
        // Output layout is width*height Y bytes, then width*height/2 bytes of interleaved V,U
        // pairs; for example 640x480 gives 307200 + 2*76800 = 460800 bytes.
        int width = image.getWidth();
        int height = image.getHeight();
        // Y平面大小
        int frameSize = width * height;
        // 单个色度平面大小（U或V）
        int chromaSize = frameSize / 4;
        byte[] nv21Bytes = new byte[frameSize + 2 * chromaSize];
        // Y和UV的分块读取
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        // Planes 1 and 2 are U and V; their row and pixel strides can include padding, which the
        // copies below skip.
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
        // 复制Y通道数据
        int yRowStride = image.getPlanes()[0].getRowStride();
        int yPos = 0;
        // With no row padding, the whole Y plane is copied in one bulk read.
        if (yRowStride == width) {
            yBuffer.get(nv21Bytes, 0, frameSize);
            yPos += frameSize;
        } else {
            // Starts one stride before zero so the first increment lands on row 0; each pass
            // copies width bytes and skips the padding at the end of the row.
            int yBufferPos = -yRowStride;
            while (yPos < frameSize) {
                yBufferPos += yRowStride;
                yBuffer.position(yBufferPos);
                yBuffer.get(nv21Bytes, yPos, width);
                yPos += width;
            }
        }

        // The V plane's strides are used for both chroma planes in the copies below.
        int uvRowStride = image.getPlanes()[2].getRowStride();
        int uvPixelStride = image.getPlanes()[2].getPixelStride();
        /* 直接复制UV块（U+V交错）
         * 但不是所有设备都可以直接复制UV块。
         * */
        boolean canUseFastCopy = (uvPixelStride == 2
                && uvRowStride == width
                && uBuffer.get(0) == vBuffer.get(1));
        // The fast path needs U and V to be views of one interleaved VUVU buffer, with U starting
        // one byte after V. Equal bytes could be chance, so V[1] is flipped and U[0] read again:
        // if U[0] follows the change, both buffers share the same memory.
        if (canUseFastCopy) {
            byte savePixel = vBuffer.get(1);
            byte currentPixel = (byte) ~savePixel;
            vBuffer.put(1, currentPixel);
            if (uBuffer.get(0) == currentPixel) {
                // Restore the probe byte, then copy V0 followed by everything from U0 onward,
                // which in shared memory reads as V0 U0 V1 U1..., the NV21 order.
                vBuffer.put(1, savePixel);
                vBuffer.position(0);
                uBuffer.position(0);
                vBuffer.get(nv21Bytes, yPos, 1);
                uBuffer.get(nv21Bytes, yPos + 1, uBuffer.remaining());
                return nv21Bytes;
            } else {
                // Separate buffers: undo the probe and fall through to the per-pixel copy.
                vBuffer.put(1, savePixel);
            }
        }
        // 逐像素复制U和V分量（U+V交错）
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int vuPos = col * uvPixelStride + row * uvRowStride;
                nv21Bytes[yPos++] = vBuffer.get(vuPos);
                nv21Bytes[yPos++] = uBuffer.get(vuPos);
            }
        }
        return nv21Bytes;
    }

    private CameraManager getCameraManager() {
        return (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    public Camera2Controller(Activity activity) {
        super(activity);
    }

    /**
     * 获取最佳分辨率
     */
    private Size chooseTargetSize(String cameraId, Size targetSize) {
        // Besides choosing a size, this sets sensorOrientation, which onImageAvailable reads for
        // every frame, and swapDimensions, which is worked out afresh on every call.
        CameraManager manager = getCameraManager();
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            // 保证预览显示正常
            int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            // If the characteristic is missing, sensorOrientation keeps its earlier value, which
            // starts at 0.
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (orientation != null) {
                sensorOrientation = orientation;
            }
            swapDimensions = false;
            // Example: a display at ROTATION_0 with a sensor at 90 sets swap, so a 1280x720 target
            // is looked up as 720x1280. A rotation outside these four cases leaves swap false.
            switch (displayRotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    if (sensorOrientation == 90 || sensorOrientation == 270) {
                        swapDimensions = true;
                    }
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    if (sensorOrientation == 0 || sensorOrientation == 180) {
                        swapDimensions = true;
                    }
                    break;
            }
            Size targetFinalSize = new Size(targetSize.getWidth(), targetSize.getHeight());
            if (swapDimensions)
                targetFinalSize = new Size(targetSize.getHeight(), targetSize.getWidth());

            logE(logTag, "displayRotation:" + displayRotation + "   sensorOrientation:" + sensorOrientation + "  swap:" + swapDimensions);
            // 选择最优尺寸
            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Without a stream map there is no size list, so the possibly swapped target is used
            // as is.
            if (map == null) return targetFinalSize;
            // Candidates are the sizes the camera reports for SurfaceTexture output; the base
            // class's chooseOptimalSize makes the pick.
            return chooseOptimalSize(
                    map.getOutputSizes(SurfaceTexture.class),
                    targetFinalSize.getWidth(), targetFinalSize.getHeight(), logTag);
        } catch (Exception e) {
            logE(logTag, "\u76f8\u673a\u5c3a\u5bf8\u9009\u62e9\u5f02\u5e38:" + e);
        }
        // The fallback is the unswapped target, while sensorOrientation may already have been
        // updated.
        return targetSize; // 发生异常时返回目标尺寸
    }

    // 判断是否是前置摄像头
    private boolean isFrontCamera(String newCameraId) {
        try {
            CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(newCameraId);
            Integer cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // A missing LENS_FACING value, like an access failure, counts as not front-facing;
            // frontFacing decides the mirroring in onImageAvailable.
            return cameraFacing != null && cameraFacing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    //创建预览窗口
    private void startPreviewWindow(TextureRegistry textureRegistry, LinkedBlockingQueue<SoftReference<Long>> resultQueue) {
        // Adds a new texture window to a camera that is already open, sized to the existing reader
        // so all windows share one stream size.
        if (imageReader != null && cameraDevice != null) {
            logI(logTag, "\u76f8\u673a:" + getCameraId() + "\u5df2\u6253\u5f00\uff0c\u5f00\u59cb\u591a\u7a97\u53e3\u9884\u89c8!");
            createPreviewSession(textureRegistry.createSurfaceTexture(),
                    new Size(imageReader.getWidth(), imageReader.getHeight()), cameraDevice, resultQueue);
        }
    }

    //创建会话
    private void createPreviewSession(TextureRegistry.SurfaceTextureEntry entry, Size finalSize,
                                      @NonNull CameraDevice device,
                                      LinkedBlockingQueue<SoftReference<Long>> resultQueue) {
        // A session is replaced as a whole, so every output, old and new, is listed again below.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        // Surfaces from the previous session are released; new ones are wrapped around the same
        // SurfaceTextures kept in the map.
        for (Surface surface : previewSurfaces) surface.release();
        previewSurfaces.clear();
        // A null entry, as passed by closePreviewTexture, rebuilds the session only from textures
        // already in the map.
        if (entry != null) {
            SurfaceTexture texture = entry.surfaceTexture();
            texture.setDefaultBufferSize(finalSize.getWidth(), finalSize.getHeight());
            //记录已添加的预览纹理
            getAddedSurfaceTextureMap().put("" + entry.id(), texture);
        }
        // 配置Surface列表
        List<Surface> surfaces = new ArrayList<>();
        // The reader surface always comes first, so frame data keeps flowing whatever windows
        // exist.
        Surface imageReaderSurface = imageReader.getSurface();
        surfaces.add(imageReaderSurface);
        for (SurfaceTexture texture : getAddedSurfaceTextureMap().values()) {
            previewSurfaces.add(new Surface(texture));
        }
        surfaces.addAll(previewSurfaces);
        try {
            // One TEMPLATE_PREVIEW request targets every surface, so each frame feeds the reader
            // and all windows.
            final CaptureRequest.Builder requestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            for (Surface surface : surfaces) {
                requestBuilder.addTarget(surface);
            }
            // The callbacks run on the camera handler; open waits on resultQueue until one of them
            // offers a result.
            device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    try {
                        // Stored only once configured, so release and the next rebuild close a
                        // working session.
                        captureSession = session;
                        session.setRepeatingRequest(requestBuilder.build(), null, getCameraHandler());
                        if (resultQueue != null) {
                            if (entry != null) {
                                // The new texture id becomes the value open returns.
                                resultQueue.offer(new SoftReference<>(entry.id()));
                            } else {
                                resultQueue.offer(null);
                            }
                        }
                    } catch (CameraAccessException e) {
                        // A SoftReference to null makes open return null, which the plugin reports
                        // as an open failure.
                        if (resultQueue != null) resultQueue.offer(new SoftReference<>(null));
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    if (resultQueue != null) resultQueue.offer(new SoftReference<>(null));
                }
            }, getCameraHandler());
        } catch (CameraAccessException e) {
            logE(logTag, "createCaptureSession \u5f02\u5e38:" + e);
            if (resultQueue != null) resultQueue.offer(new SoftReference<>(null));
        }
    }

    @Override
    public boolean closePreviewTexture(String textureName) {
        // The key is the texture id as a string, matching how createPreviewSession stored it.
        getAddedSurfaceTextureMap().remove(textureName);
        // If windows remain, the session is rebuilt without the closed one; no queue is passed
        // because no caller waits for a result.
        if (!getAddedSurfaceTextureMap().isEmpty() && imageReader != null && cameraDevice != null) {
            createPreviewSession(null, new Size(imageReader.getWidth(), imageReader.getHeight()), cameraDevice, null);
        }
        // True once no window is left, which CameraPlugin.closeCameraTexture takes as the signal
        // to stop the camera.
        return getAddedSurfaceTextureMap().isEmpty();
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // acquireLatestImage drops older queued frames, so with a reader of two images only the
        // newest frame is processed.
        Image image = reader.acquireLatestImage();
        if (image != null) {
            byte[] nv21_data = convertToNv21(image);
            // Closed right after copying so the reader can hand out its buffer again.
            image.close();
            int frameWidth = reader.getWidth();
            int frameHeight = reader.getHeight();
            // At 90 or 270 degrees the frame is transposed: a 640x480 reader frame is dispatched
            // as 480x640.
            if (sensorOrientation == 90 || sensorOrientation == 270) {
                frameWidth = reader.getHeight();
                frameHeight = reader.getWidth();
            }
            if (sensorOrientation == 90) {
                // The rotators take the unrotated reader size, while the mirror step below takes
                // the rotated size.
                nv21_data = YuvRotator.rotateNv2190(nv21_data, reader.getWidth(), reader.getHeight());
            } else if (sensorOrientation == 180) {
                nv21_data = YuvRotator.rotateNv21180(nv21_data, reader.getWidth(), reader.getHeight());
            } else if (sensorOrientation == 270) {
                nv21_data = YuvRotator.rotateNv21270(nv21_data, reader.getWidth(), reader.getHeight());
            }
            //此处镜像
            if (frontFacing)
                nv21_data = YuvRotator.mirrorNv21(nv21_data, frameWidth, frameHeight);
            dispatchCameraData(frameWidth, frameHeight, nv21_data);
        }
    }

    @Override
    public Long open(TextureRegistry textureRegistry, Size size) {
        // Facing and size are worked out on every open, but the reader is only built on the first
        // one, so a later size argument leaves the stream size unchanged.
        frontFacing = isFrontCamera(getCameraId());
        // Capacity 1: only the first result is kept and later offers are dropped.
        LinkedBlockingQueue<SoftReference<Long>> resultQueue = new LinkedBlockingQueue<>(1);
        Size finalSize = chooseTargetSize(getCameraId(), size);
        logI(logTag, "targetSize: width" + size.getWidth() + "   height:"
                + size.getHeight() + ";   finalSize: width:" + finalSize.getWidth() + "   height:" +
                finalSize.getHeight());
        if (imageReader == null) {
            imageReader = ImageReader.newInstance(finalSize.getWidth(), finalSize.getHeight(),
                    ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(this, getCameraHandler());
        }
        if (cameraDevice == null) {
            CameraManager manager = getCameraManager();
            try {
                // Device callbacks run on the main looper; this thread blocks in take() until
                // onOpened's session setup or onError offers a result.
                manager.openCamera(getCameraId(), new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(@NonNull CameraDevice device) {
                        cameraDevice = device;
                        createPreviewSession(textureRegistry.createSurfaceTexture(),
                                finalSize, cameraDevice, resultQueue);
                    }

                    @Override
                    public void onDisconnected(@NonNull CameraDevice device) {
                    }

                    @Override
                    public void onError(@NonNull CameraDevice device, int error) {
                        resultQueue.offer(new SoftReference<>(null));
                    }
                }, new Handler(Looper.getMainLooper()));
                // take() waits with no timeout; get() yields the texture id, or null after a
                // failure.
                return resultQueue.take().get();
            } catch (Exception e) {
                // Any failure to open, including interruption, ends in the null return below.
                logE(logTag, "\u76f8\u673a\u6253\u5f00\u5f02\u5e38:" + e);
            }
        } else {
            // Device already open: the new window is set up on the main looper while this thread
            // waits for its texture id.
            new Handler(Looper.getMainLooper()).postDelayed(() -> startPreviewWindow(textureRegistry, resultQueue), 0);
            try {
                return resultQueue.take().get();
            } catch (InterruptedException e) {
                logE(logTag, "\u76f8\u673a\u6253\u5f00\u5f02\u5e38:" + e);
                return null;
            }
        }
        return null;
    }

    @Override
    public void release() {
        // Session first, then device, then surfaces and reader, so no capture still targets a
        // surface when it is released.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        for (Surface surface : previewSurfaces) surface.release();
        previewSurfaces.clear();
        if (imageReader != null) imageReader.close();
        super.release();
    }
}
