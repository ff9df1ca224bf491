// Stand-in for the Yingeo AI SDK client: never activated. Like a licence server it refuses every activation
// code, and the calls that need an activated engine answer "not activated"; records every call in calls.
package com.yingeo.ai.sdk.client;

import android.content.Context;
import android.graphics.Bitmap;

import com.yingeo.ai.sdk.aidl.ActiveUserInfo;
import com.yingeo.ai.sdk.aidl.AiGoodsBean;
import com.yingeo.ai.sdk.aidl.AiRemoteResponse;
import com.yingeo.ai.sdk.aidl.YingeoAiConfig;
import com.yingeo.ai.sdk.client.callback.IYingeoAIServiceCallback;
import com.yingeo.ai.sdk.client.model.CropSize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class YingeoAiSDK {
    private static final YingeoAiSDK INSTANCE = new YingeoAiSDK();

    /** Each call as "name arg1 arg2 ...". */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Fixed answer for isSupportTurboMode; only a test changes it, no call in this stub does.
     */
    public boolean turboMode = true;
    public boolean pluginInstalled = true;

    public static YingeoAiSDK getInstance() {
        return INSTANCE;
    }

    public void reset() {
        calls.clear();
    }

    private void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (Object a : args) sb.append(' ').append(a);
        calls.add(sb.toString());
    }

    private AiRemoteResponse notActivated(String name, Object... args) {
        record(name, args);
        return new AiRemoteResponse(1, "not activated");
    }

    public boolean isSupportTurboMode() {
        return turboMode;
    }

    public AiRemoteResponse activation(String code, ActiveUserInfo info) {
        record("activation", code, info);
        return new AiRemoteResponse(2, "activation refused");
    }

    public AiRemoteResponse queryAiActiveStatus() {
        return notActivated("queryAiActiveStatus");
    }

    public boolean checkSDKPluginInstalled(Context context) {
        record("checkSDKPluginInstalled");
        return pluginInstalled;
    }

    public AiRemoteResponse clearFaceLearnData() {
        return notActivated("clearFaceLearnData");
    }

    public AiRemoteResponse clearLearnData() {
        return notActivated("clearLearnData");
    }

    public AiRemoteResponse removeLearnFeatureWithImage(String goodsCode, String imgUrl) {
        return notActivated("removeLearnFeatureWithImage", goodsCode, imgUrl);
    }

    public AiRemoteResponse deleteGoodsAndIndexMatchShip(AiGoodsBean bean) {
        return notActivated("deleteGoodsAndIndexMatchShip", bean.code);
    }

    /** Takes a JSON array of user ids. */
    public AiRemoteResponse faceRemoveByCodes(String codes) {
        return notActivated("faceRemoveByCodes", codes);
    }

    public AiRemoteResponse faceLearnBitmap(String userId, String shopId, Bitmap bitmap, int width, int height, int rotation) {
        return notActivated("faceLearnBitmap", userId, shopId, width, height, rotation);
    }

    /**
     * The bitmap is never read or recorded; only the given width, height and type are.
     */
    public AiRemoteResponse faceRecognition(Bitmap bitmap, int width, int height, int type) {
        return notActivated("faceRecognition", width, height, type);
    }

    public AiRemoteResponse aiLearnWithCodeAndImage(String code, String imgUrl) {
        return notActivated("aiLearnWithCodeAndImage", code, imgUrl);
    }

    public AiRemoteResponse aiAutoRecognition(byte[] data, int width, int height, int type, CropSize crop,
                                              boolean flag, int rotation) {
        // Only the length of data is recorded, so a null array throws NullPointerException here;
        // crop is ignored.
        return notActivated("aiAutoRecognition", data.length, width, height, type, flag, rotation);
    }

    /** Answers onServiceInit with SUCCESS from another thread. */
    public void initAiService(Context context, YingeoAiConfig config, IYingeoAIServiceCallback cb) {
        record("initAiService", config);
        new Thread(() -> cb.onServiceInit(0, "success")).start();
    }

    public void unInitAiService() {
        record("unInitAiService");
    }
}
