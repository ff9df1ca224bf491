/*
 * Connects a Flutter message channel to a face-verification SDK client. On engine attach the
 * plugin registers itself as the channel's handler. `init` starts the SDK's asynchronous setup and
 * blocks the calling thread until `InitCallback` puts one result into a one-slot queue. Only a
 * successful result (code 0) keeps the client in `authClient`. `startFaceRecognize` then delegates
 * to that client, or returns an error result when no initialization has succeeded. The activity
 * lifecycle callbacks do nothing.
 */
package alipay

import com.alipay.iot.bpaas.api.BPaaSInitCallback
import com.example.flutter_scaffold.LogLevel
import com.lkl.ai.ali.ai_sdk_ali.pigeon.FlutterMessageChannel
import com.lkl.ai.ali.ai_sdk_ali.pigeon.NativeChannelApiSetup
import app.device.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import java.util.concurrent.LinkedBlockingQueue

class FaceRecognitionPlugin: FlutterPlugin, FlutterMessageChannel.NativeChannelApi, ActivityAware{
    private var binding:FlutterPlugin.FlutterPluginBinding? = null
    private var authClient:AliAbcpClient? = null
    private val tag:String = "faceRecognize"
    /**
     * Turns the SDK's success or failure into an `ApiResult` and offers it to the queue. The queue
     * holds one element, so any further offer is rejected rather than blocking the SDK thread.
     */
    private class InitCallback(private val queue: LinkedBlockingQueue<FlutterMessageChannel.ApiResult>, private val plugin: FaceRecognitionPlugin): BPaaSInitCallback {
        override fun onFail(s: String) {
            Logger.log(LogLevel.i, plugin.tag,"初始化失败:$s")
            queue.offer(plugin.buildResult(-1,"初始化失败:$s"))
        }

        override fun onSuccess() {
            queue.offer(plugin.successResult())
        }

    }

    override fun init(appId:String): FlutterMessageChannel.ApiResult {
        // Capacity 1 matches the single callback result expected per `init` call.
        val queue = LinkedBlockingQueue<FlutterMessageChannel.ApiResult>(1)
        val client = AliAbcpClient(appId)
        // Throws if `init` is called before `onAttachedToEngine` or after `onDetachedFromEngine`,
        // because `binding` is null then.
        client.init(binding!!.applicationContext, InitCallback(queue,this))
        try {
            // Wait for the SDK's asynchronous init callback to deliver its result
            val result = queue.take()
            // On failure `authClient` is left as it was, so a client from an earlier successful
            // `init` stays usable.
            if(result.code == 0L){
                authClient = client
            }
            return result
        } catch (e: InterruptedException) {
            Logger.log(LogLevel.i, tag,"初始化异常:$e")
            return buildResult(-1, "人脸识别授权异常")
        }
    }

    override fun startFaceRecognize(): FlutterMessageChannel.ApiResult {
        // A null `authClient` yields code -1 instead of starting verification.
        return authClient?.smileVerify() ?: buildResult(-1, "人脸识别未授权")
    }

    private fun buildResult(code: Long, message: String): FlutterMessageChannel.ApiResult {
        // Code 0 means success and -1 means failure throughout this plugin.
        return FlutterMessageChannel.ApiResult.ApiResultBuilder().withCode(code).withMessage(message).build();
    }

    private fun successResult(): FlutterMessageChannel.ApiResult {
        return buildResult(0, "success")
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        binding = flutterPluginBinding
        NativeChannelApiSetup.setUp(flutterPluginBinding.binaryMessenger,this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // After this, `init` fails on `binding!!` until the plugin is attached again.
        this.binding = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {

    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

    }

    override fun onDetachedFromActivity() {

    }
}
