/*
 * Wraps the BPaaS SDK for a single app id. init hands SDK initialisation to the main looper's
 * thread and returns at once; the outcome arrives through the caller's BPaaSInitCallback.
 * smileVerify starts the face-verification service and blocks the calling thread until the SDK's
 * response callback drops one ApiResult into a one-slot queue. Every outcome becomes an ApiResult:
 * code 0 with the bar code as details on success, and code -1 with a message for cancellation,
 * errors, exceptions or interruption.
 */
package alipay;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.alipay.iot.bpaas.api.BPaaSApi;
import com.alipay.iot.bpaas.api.BPaaSInitCallback;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.example.flutter_scaffold.LogLevel;
import com.lkl.ai.ali.ai_sdk_ali.pigeon.FlutterMessageChannel.ApiResult;

import app.device.Logger;

import java.util.concurrent.LinkedBlockingQueue;

public class AliAbcpClient {
   /**
    * Log tag shared by every Logger.log call in this class.
    */
   private final String tag = "AliAbcpApi";
   /**
    * The same id is passed to both init and startBPaaSService.
    */
   private final String appId;
   
   public AliAbcpClient(final String appId) {
      this.appId = appId;
   }
   
   public void init(final Context context, final BPaaSInitCallback callback) {
      final Bundle initBundle = new Bundle();
      // This is the only option in the init bundle, read by the SDK under the "timeout" key.
      initBundle.putLong("timeout", 72000L);
      //这里是init接口执行的地方，BPaaSInitCallback是初始化回调
      new android.os.Handler(
          Looper.getMainLooper()).post(() -> initSdk(context, initBundle, callback));
   }
   
   /**
    * Runs on the main thread, because init posts it there; the "*" argument is passed through
    * unchanged.
    */
   private void initSdk(final Context context, final Bundle initBundle, final BPaaSInitCallback callback) {
      BPaaSApi.getInstance().init(context, appId, "*", initBundle, callback);
   }
   
   public ApiResult smileVerify() {
      //启动人脸兼容无初始化
      final String smileService = "BPaaSSmileVerifyNonInitV1";
      final Bundle startBundle = new Bundle();
      startBundle.putString("smile_mode", "0");
      startBundle.putString("serviceId", "pay");
      // Capacity 1 matches the single result one response produces; offer on a full queue returns
      // false instead of blocking, so an extra response would be dropped.
      final LinkedBlockingQueue<ApiResult> queue = new LinkedBlockingQueue<>(1);
      BPaaSApi.getInstance().startBPaaSService(appId, smileService, startBundle, new BPaaSCallback() {
         @Override
         public void onResponse(final BPaaSResponse response) {
            Logger.log(LogLevel.i, tag, "ali人脸" + response);
            // The outer code 1000 means the service answered; the inner result bundle's code then
            // separates success (1000), cancellation (1001) and any other error, which carries
            // subMsg.
            if (response.getCode() == 1000) {
               try {
                  final Bundle result = response.getResult().getBundle("result");
                  if (null != result) {
                     if (result.getInt("code") == 1000) {
                        // 取出刷脸结果。
                        final String barCode = result.getString("barCode");
                        // Success maps to code 0, with the scanned bar code carried in the
                        // details.
                        final ApiResult apiResult = buildResult(0, "success");
                        apiResult.setDetails(barCode);
                        queue.offer(apiResult);
                     } else if (result.getInt("code") == 1001) {
                        //取消刷脸
                        Logger.log(LogLevel.e, tag, "取消刷脸");
                        queue.offer(buildResult(-1, "取消刷脸"));
                     } else {
                        Logger.log(LogLevel.e, tag, "错误:" + result.getString("subMsg"));
                        queue.offer(buildResult(-1, result.getString("subMsg")));
                     }
                  }
               } catch (final Exception e) {
                  Logger.log(LogLevel.e, tag, "异常:" + e);
                  // Any exception while reading the bundle still produces a -1 result, so the
                  // thread blocked in take is released.
                  queue.offer(buildResult(-1, e.toString()));
               }
            } else {
               Logger.log(LogLevel.e, tag, "唤起失败:" + response.getSubMsg());
               queue.offer(buildResult(-1, response.getSubMsg()));
            }
         }
         
         @Override
         public void onEvent(final String bizCode, final String subCode, final Bundle params) {
         }
      });
      // 阻塞等待回调结果
      try {
         // Waits with no timeout until onResponse offers a result.
         return queue.take();
      } catch (final InterruptedException e) {
         Logger.log(LogLevel.e, tag, "异常中断:" + e);
         return buildResult(-1, "异常中断");
      }
   }
   
   /**
    * Shared factory for every ApiResult this class returns.
    */
   private ApiResult buildResult(final long code, final String message) {
      return new ApiResult.ApiResultBuilder().withCode(code).withMessage(message).build();
   }
}
