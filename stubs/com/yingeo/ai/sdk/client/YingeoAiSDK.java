// Stand-in for the Yingeo AI SDK client: keeps faces and goods in memory, records every call in
// calls, answers SUCCESS unless a test scripts a failure code with fail(call, code).
package com.yingeo.ai.sdk.client;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.yingeo.ai.sdk.aidl.ActiveUserInfo;
import com.yingeo.ai.sdk.aidl.AiGoodsBean;
import com.yingeo.ai.sdk.aidl.AiRemoteResponse;
import com.yingeo.ai.sdk.aidl.YingeoAiConfig;
import com.yingeo.ai.sdk.client.callback.IYingeoAIServiceCallback;
import com.yingeo.ai.sdk.client.model.CropSize;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class YingeoAiSDK {
    private static final YingeoAiSDK INSTANCE = new YingeoAiSDK();

    /** Each call as "name arg1 arg2 ...". */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** Learned faces: user id to shop id; learned goods: code to image urls. */
    public final Map<String, String> faces = new ConcurrentHashMap<>();
    public final Map<String, List<String>> goods = new ConcurrentHashMap<>();
    public boolean turboMode = true;
    public boolean pluginInstalled = true;
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private String activeCode;
    private volatile IYingeoAIServiceCallback callback;

    public static YingeoAiSDK getInstance() {
        return INSTANCE;
    }

    /** Makes the call recorded as {@code call} (or every call of that name) answer {@code code}. */
    public void fail(String call, int code) {
        failures.put(call, code);
    }

    public void reset() {
        calls.clear();
        faces.clear();
        goods.clear();
        failures.clear();
        activeCode = null;
        callback = null;
    }

    /** Hands a result to the registered service callback, as the recognition engine does. */
    public void recognitionResult(String result) { callback.onRecognitionResult(result); }
    public void faceResult(String result) { callback.onFaceResult(result); }
    public void learnResult(String result) { callback.onLearnResult(result); }

    private int record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (Object a : args) sb.append(' ').append(a);
        String call = sb.toString();
        calls.add(call);
        Integer code = failures.get(call);
        if (code == null) code = failures.get(name);
        return code == null ? 0 : code;
    }

    private static AiRemoteResponse answer(int code) {
        return new AiRemoteResponse(code, code == 0 ? "success" : "error " + code);
    }

    public boolean isSupportTurboMode() {
        return turboMode;
    }

    public AiRemoteResponse activation(String code, ActiveUserInfo info) {
        int c = record("activation", code, info);
        if (c == 0) activeCode = code;
        return answer(c);
    }

    public AiRemoteResponse queryAiActiveStatus() {
        int c = record("queryAiActiveStatus");
        if (c == 0 && activeCode == null) return new AiRemoteResponse(1, "not activated");
        return answer(c);
    }

    public boolean checkSDKPluginInstalled(Context context) {
        record("checkSDKPluginInstalled");
        return pluginInstalled;
    }

    public AiRemoteResponse clearFaceLearnData() {
        int c = record("clearFaceLearnData");
        if (c == 0) faces.clear();
        return answer(c);
    }

    public AiRemoteResponse clearLearnData() {
        int c = record("clearLearnData");
        if (c == 0) goods.clear();
        return answer(c);
    }

    public AiRemoteResponse removeLearnFeatureWithImage(String goodsCode, String imgUrl) {
        int c = record("removeLearnFeatureWithImage", goodsCode, imgUrl);
        List<String> images = goods.get(goodsCode);
        if (c == 0 && images != null) images.remove(imgUrl);
        return answer(c);
    }

    public AiRemoteResponse deleteGoodsAndIndexMatchShip(AiGoodsBean bean) {
        int c = record("deleteGoodsAndIndexMatchShip", bean.code);
        if (c == 0) goods.remove(bean.code);
        return answer(c);
    }

    /** Takes a JSON array of user ids; anything else answers 1. */
    public AiRemoteResponse faceRemoveByCodes(String codes) {
        int c = record("faceRemoveByCodes", codes);
        if (c != 0) return answer(c);
        String[] ids;
        try {
            ids = new Gson().fromJson(codes, String[].class);
        } catch (RuntimeException e) {
            return new AiRemoteResponse(1, "codes must be a JSON array");
        }
        if (ids == null) return new AiRemoteResponse(1, "codes must be a JSON array");
        for (String id : ids) faces.remove(id);
        return answer(0);
    }

    public AiRemoteResponse faceLearnBitmap(String userId, String shopId, Bitmap bitmap, int width, int height, int rotation) {
        int c = record("faceLearnBitmap", userId, shopId, width, height, rotation);
        if (c == 0) faces.put(userId, shopId);
        return answer(c);
    }

    public AiRemoteResponse faceRecognition(Bitmap bitmap, int width, int height, int type) {
        return answer(record("faceRecognition", width, height, type));
    }

    public AiRemoteResponse aiLearnWithCodeAndImage(String code, String imgUrl) {
        int c = record("aiLearnWithCodeAndImage", code, imgUrl);
        if (c == 0) goods.computeIfAbsent(code, k -> new CopyOnWriteArrayList<>()).add(imgUrl);
        return answer(c);
    }

    public AiRemoteResponse aiAutoRecognition(byte[] data, int width, int height, int type, CropSize crop,
                                              boolean flag, int rotation) {
        return answer(record("aiAutoRecognition", data.length, width, height, type, crop, flag, rotation));
    }

    /** Answers onServiceInit from another thread: SUCCESS, or the code scripted for "initAiService". */
    public void initAiService(Context context, YingeoAiConfig config, IYingeoAIServiceCallback cb) {
        int c = record("initAiService", config);
        callback = cb;
        new Thread(() -> cb.onServiceInit(c, c == 0 ? "success" : "init failed")).start();
    }

    public void unInitAiService() {
        record("unInitAiService");
    }
}
