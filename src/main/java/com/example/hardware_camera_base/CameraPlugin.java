/*
 * Flutter plugin that answers the channel calls for camera control. openCamera creates a Camera2
 * or UVC controller depending on the id format, opens it onto a Flutter texture and keeps it in a
 * map keyed by camera id. stopCamera and closeCameraTexture remove and release controllers from
 * that map. Static listeners hear about opened and closed controllers. captureFrame uses a
 * controller's predispose hook to save a frame as JPEG and waits for the path; camera queries need
 * an attached Activity.
 */
package com.example.hardware_camera_base;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;

import androidx.annotation.NonNull;

import com.example.hardware_camera_base.pigeon.FlutterMessageChannel;
import com.example.hardware_camera_base.pigeon.NativeChannelApiSetup;
import com.herohan.uvcapp.CameraHelper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class CameraPlugin implements FlutterPlugin, ActivityAware, FlutterMessageChannel.NativeChannelApi {
    /**
     * Listeners registered through addCameraListener are told when a controller is first stored
     * and when one is removed.
     */
    public interface CameraStateListener {
        void onCameraOpened(CameraController controller);

        void onCameraClosed(CameraController controller);
    }

    //监听相机变更
    private static final List<CameraStateListener> cameraListeners = new ArrayList<>();
    private Activity activity;
    private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;
    //已打开的相机
    private final Map<String, CameraController> cameraControllers = new HashMap<>();

    // 实现FlutterPlugin接口
    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // 保存引擎上下文
        flutterPluginBinding = binding;
        // Registers this object as the handler for the generated channel's calls.
        NativeChannelApiSetup.setUp(binding.getBinaryMessenger(), this);
    }

    /**
     * The list is static, so a listener hears about cameras from every plugin instance; nothing
     * here removes listeners.
     */
    public static void addCameraListener(CameraStateListener listener) {
        cameraListeners.add(listener);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        flutterPluginBinding = null;
    }

    // 实现ActivityAware接口
    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // 获取活动上下文
        activity = binding.getActivity();
    }

    private FlutterMessageChannel.ResponseData buildResult(long code, String message) {
        FlutterMessageChannel.ResponseData.Builder builder = new FlutterMessageChannel.ResponseData.Builder().
                setCode(code).setMessage(message);
        return builder.build();
    }

    private FlutterMessageChannel.ResponseData successResult() {
        return buildResult(0, "success");
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    /**
     * 获取后置摄像头ID
     */
    @Override
    public String tryGetFaceCameraId() {
        // Returns the first back-facing id; if there is none, the last id in the list; null when
        // the list is empty or access fails.
        try {
            CameraManager manager = getCameraManager();
            String[] cameraIdList = manager.getCameraIdList();
            String targetId = null;
            for (String newCameraId : cameraIdList) {
                targetId = newCameraId;
                Long res = getCameraType(newCameraId);
                // getCameraType returns -1 on any error, which never equals LENS_FACING_BACK.
                if (res == CameraCharacteristics.LENS_FACING_BACK) return targetId;//后置摄像头
            }
            return targetId;//返回最后一个相机
        } catch (CameraAccessException ignored) {

        }
        return null;
    }


    private CameraManager getCameraManager() {
        return (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    //打开相机
    @Override
    public synchronized FlutterMessageChannel.ResponseData openCamera(String cameraId, Long width, Long height,
                                                                      Long rotation) {
        // A controller already in the map is reused; the method is synchronized, so opens on this
        // plugin run one at a time.
        CameraController openedController = cameraControllers.get(cameraId);
        FlutterMessageChannel.ResponseData result;
        CameraController controller = openedController;
        if (controller == null) {
            try {
                // Numeric ids go to Camera2; anything else, such as the vendor-product ids from
                // getAllCameraIds, goes to the UVC controller.
                Integer.parseInt(cameraId);
                controller = new Camera2Controller(activity);
            } catch (Exception e) {
                controller = new UvcCameraController(activity);
            }

        }
        // An open controller is asked to open again, which for Camera2 adds another preview window
        // and returns its texture id.
        Long textureId = controller.open(cameraId, flutterPluginBinding.getTextureRegistry(),
                new Size(width.intValue(), height.intValue()), CameraRotation.ofValue(rotation.intValue()));
        if (textureId != null) {
            result = successResult();
            Map<String, String> details = new HashMap<>();
            details.put("textureId", "" + textureId.intValue());
            result.setDetails(details);
        } else
            result = buildResult(-1, "\u76f8\u673a\u6253\u5f00\u5931\u8d25");
        if (result.getCode() == 0) {
            // 存储状态
            if (cameraControllers.get(cameraId) == null) {
                cameraControllers.put(cameraId, controller);
                postToMainThread(() -> notifyCameraOpened(cameraId));
            }
        } else if (openedController == null) {
            // Failure releases a controller this call created; a camera already open stays open.
            controller.release();
        }
        return result;
    }

    @Override
    public FlutterMessageChannel.ResponseData stopCamera(String cameraId) {
        // Listeners are notified even when the id was not open, in which case they receive null.
        CameraController holder = cameraControllers.remove(cameraId);
        if (holder != null)
            holder.release();
        for (CameraStateListener listener : cameraListeners) {
            listener.onCameraClosed(holder);
        }
        // 停止相机
        return successResult();
    }

    //获取所有支持的摄像头id
    @Override
    public List<String> getAllCameraIds() {
        List<String> allCameraIds;
        try {
            // Copied into an ArrayList because Arrays.asList gives a fixed-size list that could
            // not take the USB entries.
            allCameraIds = new ArrayList<>(Arrays.asList(getCameraManager().getCameraIdList()));
            CameraHelper helper = new CameraHelper();
            for (UsbDevice device : helper.getDeviceList()) {
                if (device != null) {
                    // USB cameras get a vendorId-productId id, which openCamera routes to the UVC
                    // controller because it does not parse as an integer.
                    allCameraIds.add(device.getVendorId() + "-" + device.getProductId());
                }
            }
            helper.release();
        } catch (CameraAccessException e) {
            return new ArrayList<>();
        }
        return allCameraIds;
    }

    //截图
    @Override
    public FlutterMessageChannel.ResponseData captureFrame(String cameraId) {
        // Capacity 1: the first path is kept and later offers are dropped.
        LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>(1);
        CameraController controller = cameraControllers.get(cameraId);
        if (controller != null) {
            //获取摄像头数据
            controller.setCameraDataPredisposeTask((w, h, d) -> saveJpegToQueue(controller, queue, w, h, d));
            try {
                String path = queue.take();
                if (path.isEmpty()) return buildResult(-1, "\u76f8\u673a\u622a\u56fe\u5931\u8d25\uff01");
                FlutterMessageChannel.ResponseData result = successResult();
                result.setDetails(path);
                return result;
            } catch (InterruptedException e) {
                return buildResult(-1, "\u76f8\u673a\u622a\u56fe\u5931\u8d25\uff01");
            }

        }
        return buildResult(-1, "\u76f8\u673a\u622a\u56fe\u5931\u8d25\uff01");
    }

    //获取相机类型
    @Override
    public Long getCameraType(String cameraId) {
        // -1 covers unknown ids such as USB ones, access errors, and a missing LENS_FACING value,
        // whose unboxing throws inside the try.
        Long res = -1L;
        try {
            CameraCharacteristics info = getCameraManager().getCameraCharacteristics(cameraId);
            res = (long) info.get(CameraCharacteristics.LENS_FACING);
        } catch (Exception ignored) {
        }
        return res;
    }

    private static void saveJpegToQueue(CameraController controller, LinkedBlockingQueue<String> queue, int width,
                                        int height, byte[] bytes) {
        String jpegImage = controller.saveJpegImage(width, height, 90, bytes);
        // offer never blocks; if the queue already holds a path, this one is dropped.
        queue.offer(jpegImage);
    }

    @Override
    public FlutterMessageChannel.ResponseData closeCameraTexture(String id, String tagName) {
        CameraController controller = cameraControllers.get(id);
        if (controller != null) {
            // An empty tag name leaves the camera as it is; closing the last window stops and
            // releases the camera.
            if (!TextUtils.isEmpty(tagName)) {
                if (controller.closePreviewTexture(tagName)) {
                    return stopCamera(id);
                }
            }
        }
        return successResult();
    }

    /**
     * The controller is looked up when the posted task runs, so a camera stopped in the meantime
     * is reported as null.
     */
    private void notifyCameraOpened(String id) {
        for (CameraStateListener listener : cameraListeners) {
            listener.onCameraOpened(cameraControllers.get(id));
        }
    }

    void postToMainThread(Runnable runnable) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(runnable);
    }
}
