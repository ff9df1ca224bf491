/*
 * Provides offline text-to-speech for the Flutter speaker channel. initialize copies the bundled
 * model assets to external storage, configures the synthesizer and starts it offline, and the
 * manager counts as enabled only if that succeeds; speak and modify refuse to act before then.
 * Sentences queue as text and delay pairs and play one at a time. speak starts the oldest one at
 * once when nothing is playing, and each finish or error callback plays the next one after its own
 * delay, posted to the main thread.
 */
package com.fenvetix.cashier.hardware.channel.devices.tts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.fenvetix.cashier.hardware.channel.AbsManagerAbility;
import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeSpeakerChannelSetup;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeSpeakerGenerated;
import com.fenvetix.cashier.hardware.channel.utils.FileUtils;
import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

import java.io.File;
import java.util.Stack;

public class TtsManager extends AbsManagerAbility implements NativeSpeakerGenerated.NativeSpeakerApi,SpeechSynthesizerListener{
    //固定的txt模型文件名
    private final String TEXT_MODEL = "bd_etts_common_text_txt_all_mand_eng_middle_big_v4.1.0_20230423.dat";
    //固定的男声模型文件名
    private final String VOICE_MALE_MODEL= "bd_etts_common_speech_duxiaoyu_mand_eng_high_am-style24k_v4.6.0_20210721_20220822104311.dat";
    //固定的女声模型文件名
    private final String VOICE_FEMALE_MODEL = "bd_etts_navi_speech_f7_mand_eng_high_am-style24k_v4.6.0_20210721.dat";

    //声音模型文件拷贝的存储位置
    private final String mSrcDir = "baidu_audio_synthesis";
    /**
     * Folder that copyBaiduAssetsModel fills and that every model path is built from; it stays
     * null until that method has found a context.
     */
    private String mDstDir = null;

    //发音实例
    private SpeechSynthesizer mSpeechSynthesizer;

    /**
     * Becomes true only after initTts returns 0; speak and modify check it, and enable() reports
     * it.
     */
    private boolean enable;

    /**
     * Pending sentences, each with its delay in milliseconds; although this is a Stack, add and
     * remove(0) use it in insertion order.
     */
    private final Stack<Pair<String, Integer>> toSpeechList = new Stack<>();

    /**
     * Runs each speak on the main thread and lets shutUp cancel every pending delayed speak at
     * once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TtsManager(@NonNull HardwareChannelPlugin parent){
        super(parent);
        enable = false;
        // Without a plugin binding, the Flutter side is never connected to this manager.
        if(getPluginBinding() != null){
            // 设置初始化传入flutter层的方法回调的实现类
            NativeSpeakerChannelSetup.setUp(getPluginBinding().getBinaryMessenger(), this);
        }

    }

    private final String TAG = "BaiduAudioSynthesis";


    /**
     * 处理api返回的结果错误码及错误消息封装
     * @param code 错误码
     * @param msg 错误消息
     * @return 返回错误码与错误消息
     */
    private NativeSpeakerGenerated.NativeSpeakerApiResult apiResult(int code, String msg){
        // Widens the int code to the Long that the generated result type expects.
        return new NativeSpeakerGenerated.NativeSpeakerApiResult.Builder().setCode((long) code).setMessage(msg).build();
    }

    /**
     * 拷贝项目assets路径下的baidu_audio_synthesis文件夹到指定路径
     */
    private void copyBaiduAssetsModel(){
        try {
            Context context = getAppContext();
            if(context == null){
                return;
            }
            // The destination is the app's external files dir, then data, then mSrcDir; any
            // exception during the copy is logged and swallowed, so the existence check in
            // initSynthesisEngine is what detects a failed copy.
            mDstDir = String.format("%s/data/%s",context.getExternalFilesDir(null), mSrcDir);
            LogUtil.logI(TAG,"copyBaiduAssetsModel=>path:" + mDstDir);
            FileUtils.copyAssetFolder(context,mSrcDir, mDstDir);
        } catch (Exception e) {
            LogUtil.logE(TAG, "copyBaiduAssetsModel: " + e);
        }
    }

    /**
     * 初始化SDK并进行配置
     */
    private NativeSpeakerGenerated.NativeSpeakerApiResult initSynthesisEngine(NativeSpeakerGenerated.NativeSpeakerSettingsEntry settingsEntry){
        LogUtil.logI(TAG,"initSynthesisEngine");

        // 模型拷贝
        copyBaiduAssetsModel();
        String path = mDstDir + File.separator + TEXT_MODEL;
        File file = new File(path);
        // Only the text model is checked. With no context, mDstDir keeps its old value (null on a
        // first call), so the path does not exist and -1 is returned.
        if(!file.exists()){
            LogUtil.logE(TAG,"模型文件拷贝失败");
            return apiResult(-1,"模型文件拷贝失败");
        }

        //关闭SDK日志输出
        LoggerProxy.printable(false);

        //获取实例
        mSpeechSynthesizer = SpeechSynthesizer.getInstance();

        //t上下文设置
        mSpeechSynthesizer.setContext(getAppContext());

        //回调类
        mSpeechSynthesizer.setSpeechSynthesizerListener(this);

        //appId,appKey,secretKey百度语音申请到的app_id,api_key,secret_key
        mSpeechSynthesizer.setAppId("YOUR_APP_ID");
        mSpeechSynthesizer.setApiKey("YOUR_API_KEY","YOUR_SECRET_KEY");

        //文本模型文件路径
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, path);

        //混合模式
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);


        //设置男女声，是通过加载不同的音频模型
        setSpeaker(settingsEntry.getAudioType().intValue(),false);


        //设置音量
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, "15");

        //设置语速
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, String.valueOf(settingsEntry.getSpeed()));

        //设置音调
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, "7");

        //设置离线授权序列号
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUTH_SN, settingsEntry.getKey());

        //初始化tts
        int result = mSpeechSynthesizer.initTts(TtsMode.OFFLINE);
        // initTts runs after all the parameters above are set, so the chosen speaker model and
        // speed take effect; a non-zero code leaves enable false.
        if(result != 0){
            LogUtil.logE(TAG,"初始化tts 失败=>code:" + result);
            return apiResult(-1,"初始化tts 失败");
        }
        enable = true;
        LogUtil.logI(TAG,"初始化tts成功");
        return apiResult(0,"初始化tts成功");
    }

    /**
     * 设置语音合成的男女声
     * @param speakerType 0 为女声 1 为男声
     * @return 操作结果
     */
    private int setSpeaker(int speakerType,boolean alreadyInit){
        // 设置语音合成的 发音人，女声为0，男声为1
        String path = mDstDir + File.separator + (speakerType == 0 ? VOICE_FEMALE_MODEL : VOICE_MALE_MODEL);
        int result;
        // Before initTts, only parameters are set; once the engine runs, loadModel must swap in
        // the new speech model together with the text model. Example: speakerType 0 selects the
        // female file, and any other value selects the male one.
        if(alreadyInit){
            result = mSpeechSynthesizer.loadModel(path, mDstDir + File.separator + TEXT_MODEL);
            if(result != 0){
                LogUtil.logE(TAG,"设置男女声失败loadModel，code: " + result);
                return result;
            }
        }
        // The method returns the first non-zero code from loadModel or either setParam, otherwise
        // 0.
        result = mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE,path);
        if(result != 0){
            LogUtil.logE(TAG,"设置男女声失败PARAM_TTS_SPEECH_MODEL_FILE，code: " + result);
            return result;
        }
        result = mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER,String.valueOf(speakerType));
        if(result == 0){
            LogUtil.logI(TAG,"设置男女声成功，类型：" + speakerType);
        }else {
            LogUtil.logE(TAG,"设置男女声失败PARAM_SPEAKER，code: " + result);
        }
        return result;
    }

    /**
     * 弹出要合成的语句
     * @param isPulse 是否通过延时触发播放
     */
    private void speakNext(boolean isPulse) {
        // Keeps one sentence in flight: a call made while one is speaking returns, and the finish
        // or error callback resumes the queue.
        if(toSpeechList.isEmpty() || !isCurrentSpeechComplete){
            return;
        }
        // Cleared before posting, so a call that comes before the posted speak runs cannot start a
        // second sentence.
        isCurrentSpeechComplete = false;
        // remove(0) takes the earliest added sentence first.
        Pair<String,Integer> textAndDelayPair = toSpeechList.remove(0);
        String text = textAndDelayPair.first;
        int pulseTime = 0;
        if(isPulse){
            // The stored delay applies only when a callback calls this; speak's own call uses 0.
            pulseTime = textAndDelayPair.second;
        }
        // While it waits, this post can be cancelled by shutUp's removeCallbacksAndMessages.
        handler.postDelayed(()->mSpeechSynthesizer.speak(text),pulseTime);
    }

    /**
     * True when no sentence is speaking or posted; speakNext sets it false, and onSpeechFinish,
     * onError and shutUp set it back to true.
     */
    private boolean isCurrentSpeechComplete = true;

    @Override
    @NonNull
    public Boolean enable(){
        return this.enable;
    }

    @Override
    @NonNull
    public NativeSpeakerGenerated.NativeSpeakerApiResult initialize(@NonNull NativeSpeakerGenerated.NativeSpeakerSettingsEntry settingsEntry) {
        return initSynthesisEngine(settingsEntry);
    }

    @NonNull
    @Override
    public NativeSpeakerGenerated.NativeSpeakerApiResult modify(@NonNull Long speed, @NonNull Long speaker) {
        if(!enable){
            LogUtil.logE(TAG,"语音未初始化");
            return apiResult(-1,"设置失败");
        }
        // Speaker must be 0 or 1 and speed 0 to 15. Each setting is applied on its own, but code 0
        // needs both to succeed. Example: speaker 2 with speed 5 sets the speed yet returns -1,
        // because speakerResult stays -1.
        int speakerResult = -1;
        int speedResult = -1;
        if(speaker == 0 || speaker == 1){
            speakerResult = setSpeaker(speaker.intValue(),true);
        }else{
            LogUtil.logE(TAG,"设置男女声失败，取值范围超出");
        }

        if(speed <= 15 && speed >= 0){
            speedResult = mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED,"" + speed);
            if(speedResult == 0){
                LogUtil.logI(TAG,"设置声速，速度：" + speed);
            }else {
                LogUtil.logE(TAG,"设置声速，code: " + speedResult);
            }
        }else {
            LogUtil.logE(TAG,"设置声速失败，取值范围超出");
        }
        int resultCode = (speedResult == 0 && speakerResult == 0) ? 0 : -1;
        return apiResult(resultCode,resultCode == 0 ? "设置成功" : "设置失败");
    }

    @NonNull
    @Override
    public NativeSpeakerGenerated.NativeSpeakerApiResult speak(@NonNull String utteranceId, @NonNull String content, @NonNull Boolean shutUp,@NonNull Long pulseTime) {
        if(!enable){
            LogUtil.logE(TAG,"语音未初始化");
            return apiResult(-1,"语音未初始化");
        }

        // Drops everything queued or waiting for its delay and stops the current sentence; the
        // flag is reset so the new content starts at once.
        if(shutUp){
            //清空队列
            toSpeechList.clear();
            handler.removeCallbacksAndMessages(null);
            //强制中断当前说话
            mSpeechSynthesizer.stop();
            isCurrentSpeechComplete = true;
        }
        //触发语音合成
        toSpeechList.add(new Pair<>(content,pulseTime.intValue()));
        // When nothing is playing, the new sentence starts without its delay; otherwise it waits
        // in the queue and gets its delay when a callback reaches it.
        speakNext(false);
        return apiResult(0,"成功");
    }

    @Override
    public void onError(String utteranceId, SpeechError speechError) {
        LogUtil.logE(TAG,"onError: " + utteranceId + "\n" + speechError.toString());
        // Without this reset, the queue would stay blocked after a failed sentence.
        isCurrentSpeechComplete = true;
        // 出错后继续合成下一句
        speakNext(true);
    }

    @Override
    public void onRelease() {
        super.onRelease();
        //释放合成引擎
        if(mSpeechSynthesizer != null){
            // Null when initialize never reached getInstance, for example when the model copy
            // failed.
            mSpeechSynthesizer.release();
        }
    }

    /************************以下为回调方法********************************/

    @Override
    public void onSpeechFinish(String utteranceId) {
        // Reopens the gate first; otherwise speakNext would return without playing anything.
        isCurrentSpeechComplete = true;
        // 播放完毕后通过本回调执行下一句合成
        speakNext(true);
    }

    /**
     * These callbacks are required by the listener interface and do nothing here.
     */
    @Override
    public void onSpeechProgressChanged(String utteranceId, int i) {

    }

    @Override
    public void onSpeechStart(String utteranceId) {

    }

    @Override
    public void onSynthesizeDataArrived(String utteranceId, byte[] bytes, int i, int i1) {

    }

    @Override
    public void onSynthesizeFinish(String utteranceId) {

    }

    @Override
    public void onSynthesizeStart(String utteranceId) {

    }
}
