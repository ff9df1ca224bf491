/*
 * Wraps an on-device recognition SDK for goods learning and recognition and face learning and
 * recognition, returning each outcome as a channel ResultWrapper. initService passes this object
 * to the SDK as its callback and then blocks on resultQueue until onServiceInit offers one result,
 * which also sets serviceReady. learnFace, recognizeFace, learnGoods and recognizeAuto check that
 * flag first and return serviceInitFail while it is false. Recognition, face and learn results are
 * passed from the SDK callbacks to whichever listeners were set. release clears the flag and
 * uninitializes the SDK.
 */
package app.ai;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import app.device.Logger;
import com.example.flutter_scaffold.LogLevel;
import com.google.gson.Gson;
import com.lkl.ai.yingeo.ai_sdk_yingeo.pigeon.FlutterMessageChannel;
import com.lkl.ai.yingeo.ai_sdk_yingeo.util.ResultConverter;
import com.lkl.ai.yingeo.ai_sdk_yingeo.util.ResultType;
import com.yingeo.ai.sdk.aidl.ActiveUserInfo;
import com.yingeo.ai.sdk.aidl.AiGoodsBean;
import com.yingeo.ai.sdk.aidl.AiRemoteResponse;
import com.yingeo.ai.sdk.aidl.ErrorCode;
import com.yingeo.ai.sdk.aidl.YingeoAiConfig;
import com.yingeo.ai.sdk.client.YingeoAiSDK;
import com.yingeo.ai.sdk.client.callback.IYingeoAIServiceCallback;
import com.yingeo.ai.sdk.client.commons.enums.RecognitionSpeedMode;
import com.yingeo.ai.sdk.client.model.CropSize;
import com.yingeo.ai.sdk.client.utils.MLog;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class YingeoAiService implements IYingeoAIServiceCallback {
    private static final String TAG = YingeoAiService.class.getSimpleName();

    private Activity activity;
    private final Context context;
    private boolean logEnabled;
    private final YingeoAiSDK sdk;

    /**
     * Set only by onServiceInit and cleared by release, so it is false until initialization has
     * reported success.
     */
    private boolean serviceReady = false;

    /**
     * Untyped hand-off between onServiceInit, which offers one ResultWrapper per initialization,
     * and initService, which takes it.
     */
    private final BlockingQueue resultQueue;

    private RecognitionCallback recognitionCallback;
    private FaceCallback faceCallback;
    private LearnCallback learnCallback;

    public YingeoAiService(Context context) {
        this.sdk = YingeoAiSDK.getInstance();
        this.context = context;
        resultQueue = new LinkedBlockingQueue();
    }

    /**
     * Turbo speed mode is requested only when the SDK reports support for it; otherwise the config
     * keeps its default speed mode.
     */
    private YingeoAiConfig createConfig() {
        YingeoAiConfig config = new YingeoAiConfig();
        config.setEnableMultipleTarget(true);
        config.setEnableRealTimeLearning(true);
        config.setEnableFaceRecognize(true);
        if (sdk.isSupportTurboMode()) {
            config.setRecognitionSpeedMode(RecognitionSpeedMode.MODE_TURBO.name());
        }
        return config;
    }

    private static void logMessage(String msg) {
        Logger.log(LogLevel.e, TAG, msg);
    }

    /**
     * Reads the field once so the null check and the posting use the same activity; nothing is
     * logged until setActivity and setLogEnabled(true) have both been called.
     */
    private void logOnUiThread(String message) {
        Activity activity = this.activity;
        if (activity != null && logEnabled) {
            activity.runOnUiThread(() -> logMessage(message));
        }
    }

    /**
     * 激活服务
     *
     * @param activeCode     激活码
     * @param shopName       店铺名称
     * @param contacts       联系人
     * @param contactPhone   联系人电话
     */
    public FlutterMessageChannel.ResultWrapper activate(String activeCode, String shopName, String contacts, String contactPhone) {
        // Unlike the learning and recognition methods, this does not check serviceReady.
        ActiveUserInfo activeUserInfo = new ActiveUserInfo();
        activeUserInfo.setShopName(shopName); // 店铺名
        activeUserInfo.setContacts(contacts); // 联系人
        activeUserInfo.setContactPhone(contactPhone); // 联系人电话号码
        AiRemoteResponse code = YingeoAiSDK.getInstance().activation(activeCode, activeUserInfo);
        return ResultConverter.convert(code);
    }

    /**
     * 查询激活状态
     */
    public FlutterMessageChannel.ResultWrapper queryActiveStatus() {
        return ResultConverter.convert(YingeoAiSDK.getInstance().queryAiActiveStatus());
    }

    /**
     * 识别引擎是否安装
     *
     * @return true 已安装  false 未安装
     */
    public boolean isPluginInstalled() {
        return sdk.checkSDKPluginInstalled(context);
    }

    /**
     * 删除所有人脸数据
     */
    public FlutterMessageChannel.ResultWrapper clearFaceData() {
        return ResultConverter.convert(sdk.clearFaceLearnData());
    }

    /**
     * 删除所有学习的数据
     */
    public FlutterMessageChannel.ResultWrapper clearLearnData() {
        return ResultConverter.convert(sdk.clearLearnData());
    }

    /**
     * 根据录入的图片删除特征
     *
     * @param goodsCode 商品编码
     * @param imgUrl    图片url
     */
    public FlutterMessageChannel.ResultWrapper removeLearnFeature(String goodsCode, String imgUrl) {
        return ResultConverter.convert(sdk.removeLearnFeatureWithImage(goodsCode, imgUrl));
    }

    /**
     * 删除商品
     *
     * @param codeList 商品编码列表
     */
    public FlutterMessageChannel.ResultWrapper deleteGoods(List<String> codeList) {

        // Deletes codes one at a time and tallies the outcomes, e.g. three codes with two
        // deletions succeeding give deleteLearnDataPartFail; an empty list gives success because 0
        // equals its size.
        int success = 0, fail = 0;
        for (String code : codeList) {
            // Only the code is meaningful here; the other bean fields are left empty or zero.
            AiGoodsBean aiGoodsBean = new AiGoodsBean(code, "", 0.0, "");
            AiRemoteResponse response = sdk.deleteGoodsAndIndexMatchShip(aiGoodsBean);
            if (response.getCode() == ErrorCode.SUCCESS.code) {
                success++;
            } else {
                fail++;
            }
        }

        if (success == codeList.size())
            return ResultType.success.toChannelResult();

        else if (fail == codeList.size())
            return ResultType.deleteLearnDataFail.toChannelResult();

        return ResultType.deleteLearnDataPartFail.toChannelResult();
    }

    /**
     * 删除脸特征数据
     *
     * @param codeList 用户编码列表
     */
    public FlutterMessageChannel.ResultWrapper removeFacesByCodes(List<String> codeList) {
        // Sends the codes to the SDK as one JSON array string, e.g. ["u1","u2"].
        String list = new Gson().toJson(codeList);
        AiRemoteResponse response = sdk.faceRemoveByCodes(list);

        return ResultConverter.convert(response);
    }

    /**
     * 录入人脸
     */
    public FlutterMessageChannel.ResultWrapper learnFace(String userId, Bitmap bitmap, String shopId, int width, int height) {

        if (!serviceReady) {
            return ResultType.serviceInitFail.toChannelResult();
        }

        // Removes any existing face data for this user first, so the new image replaces it; if
        // that removal fails, its response is returned and nothing is learned.
        AiRemoteResponse response = sdk.faceRemoveByCodes(new Gson().toJson(java.util.Collections.singletonList(userId)));
        if (response.getCode() != ErrorCode.SUCCESS.code) {
            return ResultConverter.convert(response);
        }

        response = sdk.faceLearnBitmap(userId, shopId, bitmap, width, height, 0);

        return ResultConverter.convert(response);
    }


    /**
     * 人脸识别
     */
    public FlutterMessageChannel.ResultWrapper recognizeFace(Bitmap bitmap, int width, int height) {
        if (!serviceReady) {
            return ResultType.serviceInitFail.toChannelResult();
        }
        // The same request constant is also passed to aiAutoRecognition.
        AiRemoteResponse response = sdk.faceRecognition(bitmap, width, height, 1001);

        return ResultConverter.convert(response);
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * 商品录入接口，会覆盖旧图片
     */
    public FlutterMessageChannel.ResultWrapper learnGoods(String code, List<String> urlList) {
        //检查服务
        if (!serviceReady) {
            return ResultType.serviceInitFail.toChannelResult();
        }

        // Deleting the goods first makes the new image list replace the old images instead of
        // adding to them.
        AiGoodsBean aiGoodsBean = new AiGoodsBean(code, "", 0.0, "");
        AiRemoteResponse response = sdk.deleteGoodsAndIndexMatchShip(aiGoodsBean);
        if (response.getCode() != ErrorCode.SUCCESS.code) {
            return ResultConverter.convert(response);
        }
        // URLs are learned in order, stopping at the first failure and returning that response;
        // with an empty list, the successful delete response is returned.
        for (String imgUrl : urlList) {
            response = sdk.aiLearnWithCodeAndImage(code, imgUrl);
            if (response.getCode() != ErrorCode.SUCCESS.code) {
                return ResultConverter.convert(response);
            } else {
                try {
                    // Pauses after every successful learn, including the last one, so three URLs
                    // take at least 1.5 seconds.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Images learned before the interrupt remain learned.
                    return ResultType.goodsLearnFail.toChannelResult();
                }
            }
        }

        return ResultConverter.convert(response);

    }

    /**
     * 识别商品
     *
     * @param data    byte[] 码流数组
     * @param width   int 图像宽度
     * @param height  int 图像高度
     */
    public FlutterMessageChannel.ResultWrapper recognizeAuto(byte[] data, int width, int height) {
        if (!serviceReady) { // 检查服务
            return ResultType.serviceInitFail.toChannelResult();
        }
        // 构建 识别注意区域 Crop的构建
        CropSize crop = ResultConverter.createCropSize(width, height);
        // 物品识别(图片流)
        sdk.aiAutoRecognition(data, width, height, 1001, crop, false, 0);

        return ResultType.success.toChannelResult();
    }

    public FlutterMessageChannel.ResultWrapper initService() {
        logOnUiThread("init service");
        // Skips re-initializing the SDK once an earlier initialization has reported success.
        if (serviceReady) {
            return ResultType.success.toChannelResult();
        }
        sdk.initAiService(context, createConfig(), this);
        try {
            // Blocks the calling thread until onServiceInit offers its result.
            return (FlutterMessageChannel.ResultWrapper) resultQueue.take();
        } catch (InterruptedException e) {
            logOnUiThread("init >> " + e.toString());
            // An interrupt while waiting returns this error wrapper without changing serviceReady.
            return new FlutterMessageChannel.ResultWrapper.Builder()
                    .setCode(1025L)
                    .setMessage("YingeoAIService 初始化异常！").build();
        }

    }

    public boolean isServiceReady() {
        return serviceReady;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The flag only affects logOnUiThread; the SDK's own MLog printing is switched off whatever
     * the argument.
     */
    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
        MLog.setPrint(false);
    }

    public void setRecognitionCallback(RecognitionCallback recognitionCallback) {
        this.recognitionCallback = recognitionCallback;
    }

    public void setFaceCallback(FaceCallback faceCallback) {
        this.faceCallback = faceCallback;
    }

    public void setLearnCallback(LearnCallback learnCallback) {
        this.learnCallback = learnCallback;
    }

    @Override
    public void onServiceInit(int code, String message) {
        // Only the SDK success code marks the service ready; the message argument is not used.
        serviceReady = code == ErrorCode.SUCCESS.code;
        resultQueue.offer(serviceReady ? ResultType.success.toChannelResult() : ResultType.serviceInitFail.toChannelResult());
    }

    @Override
    public void onRecognitionResult(String result) {
        // Results are dropped when no listener has been set; the same holds for face and learn
        // results.
        if (recognitionCallback != null) recognitionCallback.onRecognition(result);
    }

    @Override
    public void onFaceResult(String result) {
        if (faceCallback != null) faceCallback.onFace(result);
    }

    @Override
    public void onLearnResult(String result) {
        if (learnCallback != null) learnCallback.onLearn(result);
    }

    public void release() {
        // Clearing the flag before uninitializing makes gated methods return serviceInitFail, and
        // lets a later initService run the SDK initialization again.
        serviceReady = false;
        sdk.unInitAiService();
    }

}
