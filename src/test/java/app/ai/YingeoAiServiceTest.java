package app.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.lkl.ai.yingeo.ai_sdk_yingeo.pigeon.FlutterMessageChannel.ResultWrapper;
import com.yingeo.ai.sdk.client.YingeoAiSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YingeoAiServiceTest {
    private final YingeoAiSDK sdk = YingeoAiSDK.getInstance();
    private YingeoAiService service;
    private final Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() {
        sdk.reset();
        service = new YingeoAiService(RuntimeEnvironment.getApplication());
    }

    private static void assertResult(long code, ResultWrapper r) {
        assertEquals(r.getMessage(), code, (long) r.getCode());
    }

    /** initService on a worker thread, as the channel calls it. */
    private ResultWrapper init() throws Exception {
        return CompletableFuture.supplyAsync(service::initService).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void initServiceCompletesOnTheSdkCallback() throws Exception {
        ResultWrapper r = init();
        assertResult(0, r);
        assertEquals("success", r.getMessage());
        assertTrue(service.isServiceReady());
        int calls = sdk.calls.size();
        assertResult(0, init());
        assertEquals(calls, sdk.calls.size());
        service.release();
        assertFalse(service.isServiceReady());
    }

    @Test
    public void failedInitKeepsTheGateClosed() throws Exception {
        sdk.fail("initAiService", 3);
        assertResult(1025, init());
        assertFalse(service.isServiceReady());
    }

    @Test
    public void gatedCallsAnswerServiceInitFailBeforeInit() {
        assertResult(1025, service.learnFace("u1", bmp, "s", 640, 480));
        assertResult(1025, service.recognizeFace(bmp, 640, 480));
        assertResult(1025, service.learnGoods("c", Collections.singletonList("u")));
        assertResult(1025, service.recognizeAuto(new byte[6], 2, 2));
        assertTrue(sdk.calls.isEmpty());
    }

    @Test
    public void activateThenQueryStatus() {
        assertResult(1, service.queryActiveStatus());
        assertResult(0, service.activate("CODE", "shop", "ann", "123"));
        assertEquals("activation CODE shop ann 123", sdk.calls.get(1));
        assertResult(0, service.queryActiveStatus());
    }

    @Test
    public void learnFaceThenRecognizeFace() throws Exception {
        init();
        List<String> faces = new ArrayList<>();
        service.setFaceCallback(faces::add);
        assertResult(0, service.learnFace("u1", bmp, "s", 640, 480));
        assertTrue(sdk.calls.contains("faceRemoveByCodes [\"u1\"]"));
        assertTrue(sdk.calls.contains("faceLearnBitmap u1 s 640 480 0"));
        assertEquals("s", sdk.faces.get("u1"));
        assertResult(0, service.recognizeFace(bmp, 640, 480));
        sdk.faceResult("x");
        assertEquals(Collections.singletonList("x"), faces);
        assertResult(0, service.removeFacesByCodes(Arrays.asList("a", "u1")));
        assertTrue(sdk.calls.contains("faceRemoveByCodes [\"a\",\"u1\"]"));
        assertTrue(sdk.faces.isEmpty());
    }

    @Test
    public void failedFaceRemovalStopsTheLearning() throws Exception {
        init();
        sdk.fail("faceRemoveByCodes", 7);
        assertResult(7, service.learnFace("u1", bmp, "s", 640, 480));
        assertFalse(sdk.faces.containsKey("u1"));
    }

    @Test
    public void recognitionAndLearnResultsReachTheirCallbacks() throws Exception {
        init();
        List<String> got = new ArrayList<>();
        service.setRecognitionCallback(r -> got.add("rec " + r));
        service.setLearnCallback(r -> got.add("learn " + r));
        sdk.recognitionResult("a");
        sdk.learnResult("b");
        assertEquals(Arrays.asList("rec a", "learn b"), got);
    }

    @Test
    public void learnGoodsPausesAfterEachImage() throws Exception {
        init();
        long start = System.nanoTime();
        assertResult(0, service.learnGoods("c", Arrays.asList("u1", "u2")));
        assertTrue(System.nanoTime() - start >= 1000_000_000L);
        assertEquals(Arrays.asList("u1", "u2"), sdk.goods.get("c"));
        sdk.fail("aiLearnWithCodeAndImage c u3", 9);
        assertResult(9, service.learnGoods("c", Arrays.asList("u3", "u4")));
        assertFalse(sdk.goods.containsKey("c"));
    }

    @Test
    public void deleteGoodsCountsTheDeletions() {
        assertResult(0, service.deleteGoods(Collections.emptyList()));
        assertResult(0, service.deleteGoods(Arrays.asList("a", "b")));
        sdk.fail("deleteGoodsAndIndexMatchShip b", 5);
        assertResult(1027, service.deleteGoods(Arrays.asList("a", "b")));
        sdk.fail("deleteGoodsAndIndexMatchShip a", 5);
        assertResult(1026, service.deleteGoods(Arrays.asList("a", "b")));
    }

    @Test
    public void recognizeAutoHandsTheWholeFrameOver() throws Exception {
        init();
        assertResult(0, service.recognizeAuto(new byte[6], 2, 2));
        assertEquals("aiAutoRecognition 6 2 2 1001 0,0,2,2 false 0", sdk.calls.get(sdk.calls.size() - 1));
    }
}
