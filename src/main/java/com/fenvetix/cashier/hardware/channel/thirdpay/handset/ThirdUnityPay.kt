/*
 * Routes Flutter method-channel calls for handset payments to the payment back ends that reported
 * themselves on this device. setActivityPluginBinding must run before
 * initNativePaymentWithArgument, because init builds the back ends from the bound activity and
 * registers the card back ends on that binding as activity-result listeners. Each back end reports
 * itself through a callback that stores it in enablePaymentList under its PaymentType. Later calls
 * look up that map by the label Flutter sends, and reply with a NativePayResult map when nothing
 * matches.
 */
package com.fenvetix.cashier.hardware.channel.thirdpay.handset

import android.os.Handler
import android.os.Looper
import app.device.Logger
import com.example.flutter_scaffold.LogLevel
import com.fenvetix.cashier.hardware.channel.thirdpay.handset.ali_abcp.AliAbcpApi
import com.fenvetix.cashier.hardware.channel.thirdpay.handset.bank.AbcHandsetPay
import com.fenvetix.cashier.hardware.channel.thirdpay.handset.lkl.LklHandsetPay
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONException

class ThirdUnityPay {
    /**
     * Holds only back ends that reported themselves; BANK_CARD_PAY_ALIAS is never a key, because
     * PaymentType.of folds it into BANK_CARD_PAY.
     */
    private val enablePaymentList = hashMapOf<PaymentType, BasePay>()
    private var pluginBinding: ActivityPluginBinding? = null

    /**
     * A second report of the same type replaces the earlier entry. Only the two card back ends
     * receive activity results, and a BasePay of any other type is logged but not stored.
     */
    private fun onPaymentFound(payment: BasePay) {
        Logger.log(LogLevel.i, "IntegrationPay", "查找到支付方式:$payment")
        when (payment) {
            is LklHandsetPay -> {
                enablePaymentList[PaymentType.BANK_CARD_PAY] = payment
                pluginBinding?.addActivityResultListener(payment)
            }
            is AbcHandsetPay -> {
                enablePaymentList[PaymentType.NM_CARD_PAY] = payment
                pluginBinding?.addActivityResultListener(payment)
            }
            is AliAbcpApi -> {
                enablePaymentList[PaymentType.ALI_ABCP] = payment
            }
        }
    }

    /**
     * With no bound activity no back end is created, and only the delayed reply answers. Otherwise
     * the first reporting back end or the 1-second fallback answers, whichever comes first, and
     * the later success calls are caught and dropped.
     */
    private fun init(args: HashMap<String, Any>?, result: MethodChannel.Result) {
        pluginBinding?.activity?.let { activity ->
            // 找到支付方式后登记，并尝试返回初始化结果（重复返回的异常被忽略）
            val onFound: (BasePay) -> Unit = { payment ->
                onPaymentFound(payment)
                try {
                    result.success(true)
                } catch (e: Exception) {
                }
            }

            LklHandsetPay(activity, onFound)

            AbcHandsetPay(activity, onFound)

            // The ali-abcp-api entry is removed from args, and AliAbcpApi is created only when
            // that entry holds an appId, passed as its toString.
            val aliAbcpArgs = args?.remove("ali-abcp-api") as Map<*, *>?
            aliAbcpArgs?.get("appId")?.let {
                AliAbcpApi(activity, it.toString(), onFound)
            }
        }
        // 1 秒后兜底返回初始化结果
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                result.success(true)
            } catch (e: Exception) {
            }
        }, 1000)
    }

    private fun cancelPayment(
        payment: String,
        payParams: HashMap<String, String>,
        result: MethodChannel.Result
    ) {
        // An unknown label gives a null type, the map lookup then gives null, so an unknown and an
        // undiscovered payment both get the not-found reply.
        when (val paymentImp = enablePaymentList[PaymentType.of(payment)]) {
            is BasePay -> paymentImp.cancelPayment(payParams, result)
            else -> {
                Logger.log(LogLevel.e, "IntegrationPay", "撤销-未找到指定支付方式:$payment")
                result.success(NativePayResult(NativePayResult.CODE_PAYMENT_NOT_FIND, "未找到指定支付方式！").toMap())
            }
        }
    }

    @Throws(JSONException::class)
    private fun startPay(
        payment: String,
        payParams: HashMap<String, String>,
        result: MethodChannel.Result
    ) {
        when (val paymentImp = enablePaymentList[PaymentType.of(payment)]) {
            is BasePay -> paymentImp.startPay(payParams, result)
            else -> {
                Logger.log(LogLevel.e, "IntegrationPay", "未找到指定支付方式:$payment")
                result.success(NativePayResult(NativePayResult.CODE_PAYMENT_NOT_FIND, "未找到指定支付方式！").toMap())
            }
        }
    }

    private fun isPaymentEnable(paymentTypeStr: String): Boolean {
        val type = PaymentType.of(paymentTypeStr)
        // For example "FCARDORDER" resolves to BANK_CARD_PAY and is enabled only if LklHandsetPay
        // reported itself.
        return type != null && enablePaymentList[type] != null
    }

    /**
     * return true 表示调用的方法合法
     */
    fun onFlutterMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        // A null method name becomes an empty string, falls to else and returns false.
        when (call.method ?: "") {
            "initNativePaymentWithArgument" -> {
                // A non-Map argument passes null, so no Ali back end is created, while the card
                // back ends still are.
                init(
                    if (call.arguments is Map<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        call.arguments as HashMap<String, Any>
                    } else {
                        null
                    }, result
                )
                return true
            }
            "cancelPayment" -> {
                if (call.arguments is Map<*, *>) {
                    try {
                        // A missing payment key becomes the string "null", which matches no type
                        // and gets the not-found reply.
                        val payment = (call.arguments as Map<*, *>)["payment"].toString()
                        // A missing or non-HashMap payParams throws on this cast and is answered
                        // below as an illegal-argument result.
                        val payParams =
                            (call.arguments as Map<*, *>)["payParams"] as HashMap<String, String>
                        cancelPayment(payment, payParams, result)
                    } catch (e: Exception) {
                        Logger.log(LogLevel.e, "IntegrationPay", "参数错误:$e")
                        result.success(NativePayResult(NativePayResult.CODE_ILLEGAL_ARGUMENT, "入参错误").toMap())
                    }
                }
                return true
            }
            "startPay" -> {
                if (call.arguments is Map<*, *>) {
                    try {
                        val payment = (call.arguments as Map<*, *>)["payment"].toString()
                        val payParams =
                            (call.arguments as Map<*, *>)["payParams"] as HashMap<String, String>
                        startPay(payment, payParams, result)
                    } catch (e: Exception) {
                        Logger.log(LogLevel.e, "IntegrationPay", "参数错误:$e")
                        result.success(NativePayResult(NativePayResult.CODE_ILLEGAL_ARGUMENT, "入参错误").toMap())
                    }
                }
                return true
            }
            "isPaymentEnable" -> {
                // Only a String argument gets a reply.
                if (call.arguments is String) {
                    result.success(isPaymentEnable(call.arguments.toString()))
                }
                return true
            }
            "playAudioOfAliPayResult" -> {
                try {
                    // Any failure here, including a missing or wrongly typed argument, is caught
                    // and ignored, and success is still sent below.
                    enablePaymentList[PaymentType.ALI_ABCP]?.let {
                        @Suppress("UNCHECKED_CAST")
                        (it as AliAbcpApi).playPayResultAudio(call.arguments as HashMap<String, String>)
                    }
                } catch (e: Exception) {
                }
                result.success(NativePayResult(NativePayResult.CODE_SUCCESS, "").toMap())
                return true
            }
            "openAliBoxScan" -> {
                // When an Ali back end exists, openScanPage answers the call and let yields an
                // empty lambda; otherwise the elvis yields a lambda that sends not-found, and
                // errorFunc runs whichever was chosen.
                val errorFunc = enablePaymentList[PaymentType.ALI_ABCP]?.let {
                    (it as AliAbcpApi).openScanPage(result)
                    return@let {}
                } ?: {
                    result.success(NativePayResult(NativePayResult.CODE_PAYMENT_NOT_FIND, "非阿里碰一碰设备").toMap())
                }
                errorFunc()
            }
            else -> return false
        }

        return true
    }

    /**
     * Must be set before init, since init reads the activity from this binding and registers the
     * card back ends on it.
     */
    fun setActivityPluginBinding(pluginBinding: ActivityPluginBinding) {
        this.pluginBinding = pluginBinding
    }
}
