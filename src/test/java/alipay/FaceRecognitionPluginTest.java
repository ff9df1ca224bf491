/*
 * Robolectric tests that start MainActivity, take its FlutterEngine, and send Pigeon messages on
 * the ai_sdk_ali channels through Launcher.send, as the Dart side would. Each test checks the
 * reply triple (code, message, bar code) and the service calls recorded by the installed BPaaSApi,
 * whose barCode, initFailure and respond settings control its answers.
 */
package alipay;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.alipay.iot.bpaas.api.BPaaSApi;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.fenvetix.cashier.pda.MainActivity;

import host.Launcher;

import io.flutter.embedding.engine.FlutterEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The ai_sdk_ali pigeon channel played from the Dart side of a started MainActivity, on the BPaaS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FaceRecognitionPluginTest {
    private BPaaSApi bpaas;
    private FlutterEngine engine;

    @Before
    public void setUp() {
        bpaas = BPaaSApi.install(RuntimeEnvironment.getApplication());
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
    }

    /**
     * The reply is the one-element Pigeon success list, so get(0) unwraps it to the three-field
     * result.
     */
    private List<?> call(String method, Object... args) {
        List<?> reply = (List<?>) Launcher.send(engine, Launcher.PLAIN,
                "dev.flutter.pigeon.ai_sdk_ali.NativeChannelApi." + method, Arrays.asList(args));
        return (List<?>) reply.get(0);
    }

    @Test
    public void initThenFaceVerifyAnswersTheBarCode() throws Exception {
        assertTrue(engine.getPlugins().has(FaceRecognitionPlugin.class));
        // The third field is null here because init returns no bar code.
        assertEquals(Arrays.asList(0L, "success", null), call("init", "A"));
        BPaaSApi.Call init = bpaas.calls.get(0);
        // init forwards the app id and asks the service for a 72000 timeout in its params Bundle.
        assertEquals(Arrays.asList("A", "init", 72000L), Arrays.asList(init.appId, init.service, init.params.getLong("timeout")));
        bpaas.barCode = "B";
        // The bar code set on the BPaaSApi object comes back as the third field of the face
        // result.
        assertEquals(Arrays.asList(0L, "success", "B"), call("startFaceRecognize"));
        Bundle sent = bpaas.calls.get(1).params;
        assertEquals("BPaaSSmileVerifyNonInitV1", bpaas.calls.get(1).service);
        assertEquals(Arrays.asList("0", "pay"), Arrays.asList(sent.getString("smile_mode"), sent.getString("serviceId")));
    }

    @Test
    public void faceVerifyRefusedUntilInitSucceeds() throws Exception {
        // Face verification is refused with -1 until an init has succeeded.
        assertEquals(Arrays.asList(-1L, "人脸识别未授权", null), call("startFaceRecognize"));
        bpaas.initFailure = "x";
        // A failed init reports -1 with the service's failure text after a fixed prefix.
        assertEquals(Arrays.asList(-1L, "初始化失败:x", null), call("init", "A"));
        assertEquals(Arrays.asList(-1L, "人脸识别未授权", null), call("startFaceRecognize"));
        assertEquals(1, bpaas.calls.size()); // the face service was never started
    }

    @Test
    public void faceVerifyCancelAndFailures() throws Exception {
        call("init", "A");
        String service = "BPaaSSmileVerifyNonInitV1";
        // Three responses are queued for the face service and consumed in order, one per call
        // below.
        bpaas.respond(service, BPaaSApi.result(1001));
        bpaas.respond(service, BPaaSApi.result(7, "subMsg", "s"));
        bpaas.respond(service, new BPaaSResponse(2000, null, "down"));
        // Code 1001 maps to the cancel message.
        assertEquals(Arrays.asList(-1L, "取消刷脸", null), call("startFaceRecognize"));
        // For code 7, the reply carries the "s" value given with subMsg.
        assertEquals(Arrays.asList(-1L, "s", null), call("startFaceRecognize"));
        // A 2000 response with a null second field reports its message "down".
        assertEquals(Arrays.asList(-1L, "down", null), call("startFaceRecognize"));
    }
}
