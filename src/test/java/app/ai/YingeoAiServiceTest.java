/*
 * Robolectric tests of YingeoAiService against the YingeoAiSDK singleton, whose recorded calls and
 * answers are reset before each test. They check the returned codes: 2 for a refused activation, 1
 * for the status query, 1025 for gated calls made before init, and 1026 when every code passed to
 * deleteGoods is refused. They also check the calls recorded on sdk.
 */
package app.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.lkl.ai.yingeo.ai_sdk_yingeo.pigeon.FlutterMessageChannel.ResultWrapper;
import com.yingeo.ai.sdk.client.YingeoAiSDK;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** On the Yingeo SDK stand-in, which refuses activation and answers "not activated" (1). */
@RunWith(RobolectricTestRunner.class)
public class YingeoAiServiceTest {
    /**
     * getInstance gives one object shared by all tests, so setUp resets it to keep recorded calls
     * from leaking between tests.
     */
    private final YingeoAiSDK sdk = YingeoAiSDK.getInstance();
    private YingeoAiService service;

    @Before
    public void setUp() {
        sdk.reset();
        service = new YingeoAiService(RuntimeEnvironment.getApplication());
    }

    private static void assertResult(long code, ResultWrapper r) {
        // The result message is the assertion text, so a wrong code shows what the service said.
        assertEquals(r.getMessage(), code, (long) r.getCode());
    }

    @Test
    public void activationIsRefused() {
        assertResult(2, service.activate("CODE", "shop", "ann", "123"));
        assertResult(1, service.queryActiveStatus());
    }

    @Test
    public void gatedCallsAnswerServiceInitFailBeforeInit() {
        Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertResult(1025, service.learnFace("u1", bmp, "s", 640, 480));
        assertResult(1025, service.recognizeFace(bmp, 640, 480));
        assertResult(1025, service.learnGoods("c", Collections.singletonList("u")));
        assertResult(1025, service.recognizeAuto(new byte[6], 2, 2));
        // The gated calls answered 1025 without reaching the SDK at all.
        assertTrue(sdk.calls.isEmpty());
    }

    @Test
    public void deleteGoodsWithEveryCodeRefused() {
        assertResult(1026, service.deleteGoods(Arrays.asList("a", "b")));
    }

    @Test
    public void removeFacesByCodesHandsTheCodesOverAsAJsonArray() {
        service.removeFacesByCodes(Arrays.asList("a", "u1"));
        // The recorded call shows the codes serialized as a JSON array string.
        assertEquals(Collections.singletonList("faceRemoveByCodes [\"a\",\"u1\"]"), sdk.calls);
    }
}
