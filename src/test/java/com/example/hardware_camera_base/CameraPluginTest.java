/*
 * Camera2 cameras come from Robolectric's camera manager shadow, and UVC cameras from a fake USB
 * video device served by the test CameraHelper, whose static surfaces, calls, scene and refuseOpen
 * fields the tests set and inspect. Each reply is a list of code, message and value: 0 with
 * "success" on success, -1 on failure. A listener registered in setUp records opened and closed
 * controllers in order. Shadows that allow one preview only and give grey YUV planes cover camera2
 * failure and frame sizes, and plain unit checks cover NV21 rotation, size choice and rotation
 * indexes.
 */
package com.example.hardware_camera_base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Size;
import android.view.Surface;

import com.fenvetix.cashier.pda.MainActivity;
import com.herohan.uvcapp.CameraHelper;

import host.Devices;
import host.Launcher;
import io.flutter.embedding.engine.FlutterEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** The hardware_camera_base pigeon channel played from the Dart side of a started MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CameraPluginTest {
    /**
     * Each method name is added to this prefix to form its channel.
     */
    private static final String API = "dev.flutter.pigeon.hardware_camera_base.NativeChannelApi.";
    /**
     * Filled by the listener from setUp, in the order events arrive.
     */
    private final List<CameraController> opened = Collections.synchronizedList(new ArrayList<>());
    private final List<CameraController> closed = Collections.synchronizedList(new ArrayList<>());
    private MainActivity activity;
    private FlutterEngine engine;

    @Before
    public void setUp() {
        Devices.installAll(RuntimeEnvironment.getApplication());
        // CameraHelper keeps static state between tests, so it is reset before the activity
        // starts.
        CameraHelper.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = activity.getFlutterEngine();
        CameraPlugin.addCameraListener(new CameraPlugin.CameraStateListener() {
            @Override
            public void onCameraOpened(CameraController controller) {
                opened.add(controller);
            }

            @Override
            public void onCameraClosed(CameraController controller) {
                closed.add(controller);
            }
        });
    }

    private Object call(String method, Object... args) {
        // Pigeon wraps the result in a one-element reply list; that element is itself the list of
        // code, message and value.
        Object reply = ((List<?>) Launcher.send(engine, Launcher.PLAIN, API + method, Arrays.asList(args))).get(0);
        shadowOf(Looper.getMainLooper()).idle(); // listeners are posted to the main looper
        return reply;
    }

    /**
     * The value openCamera answers with: the id of the texture it added.
     */
    private static Map<String, String> texture(String id) {
        Map<String, String> details = new HashMap<>();
        details.put("textureId", id);
        return details;
    }

    /**
     * Registers a camera2 camera with the given lens facing.
     */
    private void addCamera(String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    /**
     * A USB device whose one interface is video class, vendor 1234 and product 5678; the plugin
     * lists it as "1234-5678".
     */
    private void addUvcDevice() {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[]{new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VIDEO, 1, 0)});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1234, 5678, 0xEF, 2, 1, null, null, "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, true).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "1";
            }
        });
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /**
     * The id list holds camera2 ids first and then UVC ones; there is no face camera until a
     * camera exists, then the back camera serves when alone, and after it is removed the front
     * one.
     */
    @Test
    public void cameraIdsTypesAndFaceCamera() {
        assertTrue(engine.getPlugins().has(CameraPlugin.class));
        assertNull(call("tryGetFaceCameraId"));
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        addUvcDevice();
        assertEquals(Arrays.asList("0", "1234-5678"), call("getAllCameraIds"));
        assertEquals(1L, call("getCameraType", "0"));
        // An id no camera has answers -1.
        assertEquals(-1L, call("getCameraType", "9"));
        assertEquals("0", call("tryGetFaceCameraId"));
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).removeCamera("0");
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        assertEquals("1", call("tryGetFaceCameraId"));
    }

    /**
     * A second open of the same camera adds a texture to the one controller; closing one texture
     * keeps the camera and closing the last closes it, while stopCamera on an unknown id still
     * answers success.
     */
    @Test
    public void camera2OpenAddPreviewCloseTexturesAndStop() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        assertEquals(Arrays.asList(0L, "success", texture("0")), call("openCamera", "0", 640L, 480L, 0L));
        assertTrue(opened.get(0) instanceof Camera2Controller);
        assertEquals(Arrays.asList(0L, "success", texture("1")), call("openCamera", "0", 640L, 480L, 0L));
        CameraController controller = opened.get(0);
        assertEquals(1, opened.size());
        assertEquals(Arrays.asList(0L, "success", null), call("closeCameraTexture", "0", "1"));
        // Only texture "0" is left in the holder after texture "1" closed.
        assertEquals(Collections.singleton("0"), ((AbsCameraHolder) controller).getAddedSurfaceTextureMap().keySet());
        assertTrue(closed.isEmpty());
        assertEquals(Arrays.asList(0L, "success", null), call("closeCameraTexture", "0", "0"));
        assertEquals(Collections.singletonList(controller), closed);
        assertEquals(Arrays.asList(0L, "success", null), call("stopCamera", "9"));
        // The closed listener fired again, this time with null, for the unknown id.
        assertEquals(Arrays.asList(controller, null), closed);
        // Capturing from an unknown id answers -1.
        assertEquals(-1L, ((List<?>) call("captureFrame", "9")).get(0));
    }

    /** A camera that streams to the reader and one preview only, as many do: more outputs fail to configure. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
    public static class ShadowOnePreviewCamera extends ShadowCameraDeviceImpl {
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                            Handler handler) throws CameraAccessException {
            // Reader plus one preview is two outputs; a third fails, reported through the handler
            // just as success is.
            if (outputs.size() > 2) handler.post(() -> callback.onConfigureFailed(null));
            else super.createCaptureSession(outputs, callback, handler);
        }
    }

    @Test
    @Config(shadows = ShadowOnePreviewCamera.class)
    public void camera2RefusedSecondPreviewLeavesTheOpenCamera() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        assertEquals(Arrays.asList(0L, "success", texture("0")), call("openCamera", "0", 640L, 480L, 0L));
        // The second open needs a third output and fails with -1, yet texture "0" stays on the
        // open controller.
        assertEquals(-1L, ((List<?>) call("openCamera", "0", 640L, 480L, 0L)).get(0));
        assertTrue(((AbsCameraHolder) opened.get(0)).getAddedSurfaceTextureMap().containsKey("0"));
    }

    /** Gives a reader's picture three planes of grey (rows of the picture's width), as a camera's YUV frame. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowGreyImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            Image.Plane[] planes = new Image.Plane[3];
            for (int i = 0; i < 3; i++) {
                // The Y plane is width by height; U and V are half width and half height, so an
                // 8x4 picture has 32 + 8 + 8 = 48 bytes.
                int stride = i == 0 ? getWidth() : getWidth() / 2, size = i == 0 ? getHeight() : getHeight() / 2;
                planes[i] = new Image.Plane() {
                    public int getRowStride() { return stride; }
                    public int getPixelStride() { return 1; }
                    public ByteBuffer getBuffer() { return ByteBuffer.allocate(stride * size); }
                };
            }
            return planes;
        }
    }

    @Test
    @Config(shadows = ShadowGreyImage.class)
    public void camera2SizesFollowTheSensorAndTheDisplayNow() throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics);
        shadowOf(manager).addCamera("1", characteristics);
        call("openCamera", "0", 8L, 4L, 0L); // portrait display: 4x8 asked of the sensor
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        call("openCamera", "0", 8L, 4L, 0L); // landscape now: 8x4
        String asked = "";
        // The last "finalSize" line wins, which is the second open's.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("camera2")) if (item.msg.contains("finalSize")) asked = item.msg;
        assertTrue(asked.endsWith("finalSize: width:8   height:4"));
        call("openCamera", "1", 8L, 4L, 0L); // an 8x4 reader, each frame turned to 4x8
        List<int[]> sizes = Collections.synchronizedList(new ArrayList<>());
        // Index 1 is camera "1": both opens of "0" shared one controller.
        opened.get(1).setOnCameraDataCallback((w, h, data) -> sizes.add(new int[]{w, h, data.length}));
        // The controller's private reader is reached by reflection to push a frame into its
        // surface.
        Field reader = Camera2Controller.class.getDeclaredField("imageReader");
        reader.setAccessible(true);
        Surface surface = ((ImageReader) reader.get(opened.get(1))).getSurface();
        // Drawing and posting one canvas queues an image, which ShadowGreyImage turns into three
        // planes.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        // Frames arrive on another thread; this waits up to 300 × 10 ms = 3 s.
        for (int i = 0; i < 300 && sizes.isEmpty(); i++) Thread.sleep(10);
        // 4x8 after the turn, and 48 = 32 Y bytes + 16 chroma bytes.
        assertArrayEquals(new int[]{4, 8, 48}, sizes.get(0));
    }

    /**
     * Two opens give two surfaces; closing texture "1" frees only its surface, capture writes a
     * JPEG turned a quarter, frames reach the data callback rotated, and closing the last texture
     * closes and releases the camera.
     */
    @Test
    public void uvcOpenRotatedCaptureAndClose() throws InterruptedException, IOException {
        addUvcDevice();
        // The last argument is a rotation index; index 1 is rotation_90, as tested below.
        assertEquals(Arrays.asList(0L, "success", texture("0")), call("openCamera", "1234-5678", 640L, 480L, 1L));
        assertEquals(Arrays.asList(0L, "success", texture("1")), call("openCamera", "1234-5678", 640L, 480L, 1L));
        assertEquals(2, CameraHelper.surfaces.size());
        Surface closedSurface = (Surface) CameraHelper.surfaces.get(1);
        assertEquals(0L, ((List<?>) call("closeCameraTexture", "1234-5678", "1")).get(0));
        assertEquals(1, CameraHelper.surfaces.size());
        // The closed texture's surface is no longer valid.
        assertFalse(closedSurface.isValid());
        assertFalse(CameraHelper.calls.contains("closeCamera"));

        List<int[]> sizes = Collections.synchronizedList(new ArrayList<>());
        opened.get(0).setOnCameraDataCallback((w, h, data) -> sizes.add(new int[]{w, h, data.length}));
        // NV21 for 640x480: 307200 Y bytes, then 153600 chroma bytes set to the neutral 128.
        byte[] scene = new byte[640 * 480 * 3 / 2]; // top half white, bottom half black
        Arrays.fill(scene, 0, 640 * 240, (byte) 235);
        Arrays.fill(scene, 640 * 240, 640 * 480, (byte) 16);
        Arrays.fill(scene, 640 * 480, scene.length, (byte) 128);
        CameraHelper.scene = scene;
        String path = new File(activity.getCacheDir(), "cameraCapture/cameraCapture.jpg").getPath();
        assertEquals(Arrays.asList(0L, "success", path), call("captureFrame", "1234-5678"));
        BufferedImage picture = ImageIO.read(new File(path)); // turned a quarter clockwise
        assertEquals(480, picture.getWidth());
        assertEquals(640, picture.getHeight());
        // Turned clockwise, the white top becomes the right side: x = 470 is bright and x = 10
        // dark in the blue channel.
        assertTrue((picture.getRGB(470, 320) & 0xFF) > 240);
        assertTrue((picture.getRGB(10, 320) & 0xFF) < 15);
        // The callback gets the rotated size 480x640 and the full 460800-byte frame.
        assertArrayEquals(new int[]{480, 640, 640 * 480 * 3 / 2}, sizes.get(0));
        int[] runs = {0}; // the predispose task is one shot
        opened.get(0).setCameraDataPredisposeTask((w, h, data) -> runs[0]++);
        // Waits for three more frames, up to 3 s, so a repeating predispose task would have run
        // more than once.
        for (int seen = sizes.size(), i = 0; i < 300 && sizes.size() < seen + 3; i++) Thread.sleep(10);
        assertEquals(1, runs[0]);

        assertEquals(0L, ((List<?>) call("closeCameraTexture", "1234-5678", "0")).get(0));
        assertTrue(CameraHelper.calls.containsAll(Arrays.asList("closeCamera", "release")));
        // Every opened controller was reported closed, in the same order.
        assertEquals(opened, closed);
    }

    /**
     * A refused open answers -1 with the plugin's failure message, releases the helper, reports no
     * opened controller and leaves nothing to capture from.
     */
    @Test
    public void uvcOpenRefusedReleasesTheController() {
        addUvcDevice();
        CameraHelper.refuseOpen = true;
        assertEquals(Arrays.asList(-1L, "相机打开失败", null), call("openCamera", "1234-5678", 640L, 480L, 0L));
        assertTrue(CameraHelper.calls.contains("release"));
        assertTrue(opened.isEmpty());
        assertEquals(-1L, ((List<?>) call("captureFrame", "1234-5678")).get(0));
    }

    /**
     * A 4x2 NV21 frame has 8 Y bytes and one chroma row of two VU pairs.
     */
    @Test
    public void nv21RotateAndMirror() {
        byte[] nv21 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        // Clockwise, the first output row reads the column bottom up, 4 then 0; the one chroma row
        // becomes a column of the same two pairs, so 8, 9, 10, 11 stays.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 8, 9, 10, 11}, YuvRotator.rotateNv2190(nv21, 4, 2));
        assertArrayEquals(new byte[]{3, 7, 2, 6, 1, 5, 0, 4, 10, 11, 8, 9}, YuvRotator.rotateNv21270(nv21, 4, 2));
        // 270 degrees, 180 degrees and mirroring each reverse the two chroma pairs but keep both
        // bytes of a pair in order, so 8, 9, 10, 11 becomes 10, 11, 8, 9.
        assertArrayEquals(new byte[]{7, 6, 5, 4, 3, 2, 1, 0, 10, 11, 8, 9}, YuvRotator.rotateNv21180(nv21, 4, 2));
        assertArrayEquals(new byte[]{3, 2, 1, 0, 7, 6, 5, 4, 10, 11, 8, 9}, YuvRotator.mirrorNv21(nv21, 4, 2));
    }

    /**
     * For a 1280x720 request the exact 1280x720 choice is not picked; 1920x1080 is, and a lone
     * 640x480 is answered as it is.
     */
    @Test
    public void optimalSizeAndRotationIndex() {
        AbsCameraHolder holder = new UvcCameraController(activity);
        Size[] choices = {new Size(640, 480), new Size(1920, 1080), new Size(1280, 720)};
        assertEquals(new Size(1920, 1080), holder.chooseOptimalSize(choices, 1280, 720, "t"));
        assertEquals(new Size(640, 480), holder.chooseOptimalSize(new Size[]{new Size(640, 480)}, 1280, 720, "t"));
        assertEquals(CameraRotation.rotation_90, CameraRotation.ofValue(1));
        // A value that is not a known index, 90 here, maps to rotation_0.
        assertEquals(CameraRotation.rotation_0, CameraRotation.ofValue(90));
    }
}
