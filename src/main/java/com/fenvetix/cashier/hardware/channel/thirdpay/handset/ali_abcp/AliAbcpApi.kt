/*
 * Connects the cashier to the device's bPaaS services through `BPaaSApi`, reporting each outcome
 * to Flutter as a `NativePayResult` map. Construction registers `appId` with `BPaaSApi`, and only
 * a successful registration passes the instance to `onBindServiceCallback`, so the owner gets it
 * only after registration. `startPay` opens the NFC cashier service, `openScanPage` opens the scan
 * service and `playPayResultAudio` starts voice playback without answering anyone. In the two
 * answering flows, `onResponse` turns the service's codes into one `success` call: 1000 is
 * success, 1001 is cancel, other codes are third-pay errors and unreadable payloads are
 * illegal-argument results.
 */
package com.fenvetix.cashier.hardware.channel.thirdpay.handset.ali_abcp

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.device.Logger
import com.alipay.iot.bpaas.api.BPaaSApi
import com.alipay.iot.bpaas.api.BPaaSInitCallback
import com.alipay.iot.bpaas.api.service.BPaaSCallback
import com.alipay.iot.bpaas.api.service.BPaaSResponse
import com.example.flutter_scaffold.LogLevel
import com.fenvetix.cashier.hardware.channel.thirdpay.handset.BasePay
import com.fenvetix.cashier.hardware.channel.thirdpay.handset.NativePayResult
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * `activity` is used only for registration and is not stored, while `appId` goes into every
 * `startBPaaSService` call.
 */
class AliAbcpApi(
    activity: Activity,
    private val appId: String,
    private var onBindServiceCallback: (imp: BasePay) -> Unit
) : BasePay {

    init {
        try {
            // Registration completes asynchronously through the callback object. An exception
            // thrown synchronously by `init` is caught and dropped, and the owner then never
            // receives this instance.
            BPaaSApi.getInstance().init(
                activity, appId, "*",
                Bundle().apply {
                    putLong("timeout", 72000L);//设置超时时间
                },
                object : BPaaSInitCallback {
                    override fun onSuccess() {
                        Logger.log(LogLevel.e, "AliAbcp", "ali-abcp init success")
                        // `this@AliAbcpApi` is needed because a bare `this` here would be the
                        // anonymous `BPaaSInitCallback`, not the payment object the owner expects.
                        onBindServiceCallback.invoke(this@AliAbcpApi)
                    }

                    // Failure is only logged and `onBindServiceCallback` is not invoked, so the
                    // owner does not learn of it through this class.
                    override fun onFail(errorMessage: String) {
                        Logger.log(LogLevel.e, "AliAbcp", "ali-abcp init failure: $errorMessage")
                    }
                })
        } catch (e: Exception) {
        }
    }

    // 获取收款码/NFC
    private fun openPayCodeReceiverNfcPage(amt: String, page: String?, result: MethodChannel.Result) {
        //构造传入参数json
        val params = JSONObject()
        // The amount string goes into the JSON as given, with no conversion to cents or range
        // check here.
        params.put("amount", amt) //指定的收款金额

        //构造启动的 bPaaS Service 需要的 Bundle 数据
        val request = Bundle()
        // The product 4 * 60 * 1000 is 240000; the Int is widened to Long by `putLong`.
        request.putLong("__bpaas_ipc_timeout__", 4 * 60 * 1000)
        request.putString("operateType", "show")
        // `startPay` passes "nfc" when the map has no "page" entry.
        request.putString("page", page)
        request.putString("params", params.toString())
        BPaaSApi.getInstance().startBPaaSService(
            appId, "BPaaSNfcCashier", request,
            object : BPaaSCallback {
                // Events are only logged on the main thread; they never complete `result`, so only
                // `onResponse` answers the Flutter call.
                override fun onEvent(event: String?, param: String?, extra: Bundle?) {
                    //主线程回调
                    Handler(Looper.getMainLooper()).post {
                        //跟随 bPaaS Service 本身变化的异步事件回调通知
                        Logger.log(
                            LogLevel.i,
                            "IntegrationPay",
                            "ali碰一碰event:$event    $param"
                        )
                    }
                }

                override fun onResponse(response: BPaaSResponse?) {
                    response?.let {
                        // There are two levels of codes. The outer `response.code` 1000 means the
                        // service returned a result, and the inner bundle's "code" then decides
                        // success, cancel or error.
                        if (response.code == 1000) {
                            try {
                                val resultBundle = it.result.getBundle("result")
                                // With inner code 1000 and extInfo {"barCode":"X"}, the result is
                                // `CODE_SUCCESS` with data "X". A null extInfo makes
                                // `extInfoObj!!` throw, and a missing barCode key makes
                                // `getString` throw, so both land in the catch below.
                                if (resultBundle != null && resultBundle.getInt("code") == 1000) {
                                    val extInfo = resultBundle.getString("extInfo")
                                    val extInfoObj = if (extInfo != null) JSONObject(extInfo) else null
                                    val barCode = extInfoObj!!.getString("barCode")
                                    val payResult = NativePayResult(NativePayResult.CODE_SUCCESS, "", barCode)
                                    Logger.log(
                                        LogLevel.i,
                                        "IntegrationPay",
                                        "ali碰一碰数据:${payResult.toMap()}"
                                    )
                                    result.success(payResult.toMap())
                                } else if (resultBundle != null && resultBundle.getInt("code") == 1001) {
                                    // Inner code 1001 is reported as a cancel with the fixed
                                    // message.
                                    result.success(NativePayResult(NativePayResult.CODE_CANCEL, msg = "取消支付").toMap())
                                } else {
                                    // Any other inner code, or a missing "result" bundle, becomes
                                    // a third-pay error carrying `subMsg`, or an empty string when
                                    // there is none.
                                    result.success(
                                        NativePayResult(
                                            NativePayResult.CODE_THIRD_PAY_ERROR,
                                            msg = resultBundle?.getString("subMsg") ?: ""
                                        ).toMap()
                                    )
                                }
                            } catch (e: Exception) {
                                Logger.log(
                                    LogLevel.e,
                                    "IntegrationPay",
                                    "ali碰一碰数据错误:$e"
                                )
                                // Every branch answers through `result.success` with an error code
                                // in the map rather than `result.error`, so the Dart side must
                                // read the code field.
                                result.success(
                                    NativePayResult(
                                        NativePayResult.CODE_ILLEGAL_ARGUMENT,
                                        msg = "支付宝碰一碰回调参数错误"
                                    ).toMap()
                                )
                            }
                        } else {
                            Logger.log(
                                LogLevel.e,
                                "IntegrationPay",
                                "ali碰一碰失败:${it.subMsg}"
                            )
                            // For an outer code other than 1000, the service's `subMsg` is passed
                            // on unchanged as the message.
                            result.success(NativePayResult(NativePayResult.CODE_THIRD_PAY_ERROR, msg = it.subMsg).toMap())

                        }
                    }
                }
            })
    }

    override fun cancelPayment(
        payParamsMap: HashMap<String, String>,
        resultCallback: MethodChannel.Result
    ) {
        // No bPaaS service is started; the caller is answered at once with this fixed code and
        // message.
        resultCallback.success(NativePayResult(2, msg = "暂不支持该支付撤销").toMap())
    }

    //打开扫码页面
    fun openScanPage(resultCallback: MethodChannel.Result) {
        //构造传入参数json
        val params = JSONObject()
        // Only "scanInfo" is sent, with no "operateType" or "page" keys as in the NFC request.
        params.put("scanInfo", "请扫码")

        //构造启动的 bPaaS Service 需要的 Bundle 数据
        val request = Bundle()
        request.putLong("__bpaas_ipc_timeout__", 4 * 60 * 1000)
        request.putString("params", params.toString())
        BPaaSApi.getInstance().startBPaaSService(
            appId, "BPaaSNfcScanCode", request,
            object : BPaaSCallback {
                override fun onEvent(event: String?, param: String?, extra: Bundle?) {
                    //主线程回调
                    Handler(Looper.getMainLooper()).post {
                        //跟随 bPaaS Service 本身变化的异步事件回调通知
                        Logger.log(
                            LogLevel.i,
                            "IntegrationPay",
                            "ali扫码event:$event    $param"
                        )
                    }
                }

                override fun onResponse(response: BPaaSResponse?) {
                    response?.let {
                        if (response.code == 1000) {
                            try {
                                val resultBd = it.result.getBundle("result");
                                //获取字段 qrCode
                                val qrCode = resultBd?.getString("qrCode")
                                // The `qrCode` check comes first, so any non-empty `qrCode` counts
                                // as success whatever the inner code is.
                                if (qrCode?.isNotEmpty() == true) {
                                    //扫码OK
                                    val payResult = NativePayResult(NativePayResult.CODE_SUCCESS, "", qrCode)
                                    Logger.log(
                                        LogLevel.i,
                                        "IntegrationPay",
                                        "ali扫码:${payResult.toMap()}"
                                    )
                                    resultCallback.success(payResult.toMap())
                                } else if (resultBd?.getInt("code") == 1001) {
                                    //用户主动退出，未完成扫码
                                    resultCallback.success(NativePayResult(NativePayResult.CODE_CANCEL, msg = "取消扫码").toMap())
                                } else {
                                    // When there is no `qrCode` and no 1001 code, including a
                                    // missing bundle, the throw routes the response to the catch,
                                    // which reports `CODE_ILLEGAL_ARGUMENT`. `Bundle.getInt`
                                    // returns 0 for a missing key.
                                    throw NullPointerException()
                                }
                            } catch (e: Exception) {
                                Logger.log(
                                    LogLevel.e,
                                    "IntegrationPay",
                                    "ali扫码数据错误:$e"
                                )
                                resultCallback.success(
                                    NativePayResult(NativePayResult.CODE_ILLEGAL_ARGUMENT, msg = "支付宝扫码回调参数错误").toMap()
                                )
                            }
                        } else {
                            Logger.log(
                                LogLevel.e,
                                "IntegrationPay",
                                "ali扫码失败:${it.subMsg}"
                            )
                            resultCallback.success(
                                NativePayResult(NativePayResult.CODE_THIRD_PAY_ERROR, msg = it.subMsg).toMap()
                            )
                        }
                    }
                }
            }
        )
    }

    //语音播报
    fun playPayResultAudio(payParamsMap: Map<String, String>) {
        val request = Bundle();
        // Only the exact string "true" picks "ZFBDZ"; a missing or any other value picks "ZFDZ".
        request.putString("voiceEventId", if (payParamsMap["isAlipay"] == "true") "ZFBDZ" else "ZFDZ");
        // A missing "amt" entry throws `NullPointerException` here, before the service is started.
        request.putString("moneyAmount", payParamsMap["amt"]!!);
        //额外信息，可空
        val ext = JSONObject();
        ext.put("industryBizType", "handNfcDevice");
        request.putString("extInfo", ext.toString());
        // Both callbacks are empty, so playback is fire-and-forget and nothing reports its
        // outcome.
        BPaaSApi.getInstance().startBPaaSService(appId, "BPaaSVoicePlayV2", request, object : BPaaSCallback {
            override fun onResponse(resp: BPaaSResponse) {}

            override fun onEvent(event: String, param: String, extra: Bundle) {}
        })
    }

    override fun startPay(
        payParamsMap: HashMap<String, String>,
        resultCallback: MethodChannel.Result
    ) {
        // "amt" is required (`!!`), and "page" falls back to "nfc" when absent.
        openPayCodeReceiverNfcPage(payParamsMap["amt"]!!, payParamsMap["page"] ?: "nfc", resultCallback)
    }
}
