/*
 * Drives a bank payment app through explicit activity intents and relays its activity result to
 * Flutter. Construction checks that the app's main activity resolves and only then hands the
 * instance to `onBindServiceCallback`. `startPay` and `cancelPayment` rewrite the parameter map
 * (12-digit cent amount, order numbers), send it as JSON "transData" with
 * `startActivityForResult`, and store the Flutter result in `resultCallback`. `onActivityResult`
 * answers that stored result once and clears it. Only one pending call is held, so a second launch
 * before a result replaces the earlier callback.
 */
package com.fenvetix.cashier.hardware.channel.thirdpay.handset.bank

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.text.TextUtils
import app.device.Logger
import com.example.flutter_scaffold.LogLevel
import com.google.gson.Gson
import com.fenvetix.cashier.hardware.channel.thirdpay.handset.BasePay
import com.fenvetix.cashier.hardware.channel.thirdpay.handset.NativePayResult
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class AbcHandsetPay(
    private val activity: Activity,
    onBindServiceCallback: (imp: BasePay) -> Unit
) : PluginRegistry.ActivityResultListener, BasePay {
    /**
     * Holds the pending Flutter result and its kind, where 0 marks a payment and 1 a refund. The
     * kind only chooses the wording of messages in `onActivityResult`.
     */
    private var resultCallback: Pair<MethodChannel.Result, Int>? = null

    init {
        val intent = Intent()
        intent.component = ComponentName(
            "com.abc.smartpos.bankpay",
            "com.abc.smartpos.bankpay.ui.MainActivity"
        )
        // If the bank app's activity does not resolve, the owner is never given this instance.
        if (activity.packageManager.resolveActivity(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            ) != null
        ) {
            onBindServiceCallback.invoke(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // A null field also gives the refund label, because null is not equal to 0.
        val type = if (resultCallback?.second == 0) "支付" else "退款"
        // ABC_HANDSET_PAY_CODE is the request code of both startActivityForResult calls below.
        return if (requestCode == AbcHandsetPayKt.ABC_HANDSET_PAY_CODE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    Logger.log(LogLevel.i, "IntegrationPay", "$type" + "成功！")
                    //交易
                    val transData = data?.getStringExtra("transData")
                    resultCallback?.first?.success(NativePayResult(NativePayResult.CODE_SUCCESS, type + "成功", transData).toMap())
                }
                Activity.RESULT_CANCELED -> {
                    Logger.log(
                        LogLevel.e,
                        "IntegrationPay",
                        "$type" + "失败:用户主动取消"
                    )
                    resultCallback?.first?.success(NativePayResult(NativePayResult.CODE_CANCEL, msg = "取消" + type).toMap())
                }
                else -> {
                    // Every other result fails the call with the bank app's message.
                    resultCallback?.first?.success(
                        NativePayResult(
                            NativePayResult.CODE_THIRD_PAY_ERROR,
                            msg = data?.getStringExtra("resultMsg") ?: ""
                        ).toMap()
                    )
                }
            }

            // The field is cleared after answering so the same result is not answered twice.
            resultCallback = null
            // Returning true consumes this request code, and false lets other listeners handle
            // other codes.
            true
        } else false
    }

    override fun cancelPayment(
        payParamsMap: HashMap<String, String>,
        resultCallback: MethodChannel.Result
    ) {
        //检查退款金额是否小于12位的数字
        //金额转分并补足12位，300.00元实际传入000000030000
        var amt = java.math.BigDecimal(payParamsMap.remove("amt") ?: "0").movePointRight(2).toBigInteger().toString()
        // Amounts are in cents, truncated past two decimals: "300.00" becomes "30000", which is
        // padded to "000000030000". A missing amt becomes "0" and then twelve zeros, while an
        // amount of 10000000000.00 gives 13 digits and is rejected here.
        if (amt.length > 12) {
            resultCallback.success(NativePayResult(NativePayResult.CODE_ILLEGAL_ARGUMENT, msg = "退款金额过大！").toMap())
            return
        }
        //金额不满12位数，在前面添0
        for (i in 0 until (12 - amt.length)) {
            amt = "0$amt"
        }
        payParamsMap["amt"] = amt
        val oriTransactionId = payParamsMap.remove("pay_order_no")//原交易订单号
        // The original order number moves from "pay_order_no" to "orgOrderNo", or an empty string
        // when absent.
        payParamsMap["orgOrderNo"] = oriTransactionId ?: ""
        val intent = Intent()
        intent.component = ComponentName(
            "com.abc.smartpos.bankpay",
            "com.abc.smartpos.bankpay.ui.MainActivity"
        )
        intent.putExtra("appName", "农行收单应用")

        intent.putExtra("transId", "云闪付退款")
        val gson = Gson()
        // All remaining map entries, not only the rewritten ones, are serialized into "transData".
        intent.putExtra("transData", gson.toJson(payParamsMap))
        Logger.log(LogLevel.i, "IntegrationPay", "发起农行云闪付退款:$payParamsMap")
        activity.startActivityForResult(intent, AbcHandsetPayKt.ABC_HANDSET_PAY_CODE)
        // The callback is stored after the launch; the activity result arrives later through
        // `onActivityResult`.
        this.resultCallback = Pair(resultCallback, 1)
    }

    override fun startPay(
        payParamsMap: HashMap<String, String>,
        resultCallback: MethodChannel.Result
    ) {
        // Only payments carrying a discountCode proceed. Because of this, the transId below is
        // always the subsidy value.
        if (TextUtils.isEmpty(payParamsMap["discountCode"])) { // 不支持非国补
            resultCallback.success(NativePayResult(NativePayResult.CODE_ILLEGAL_ARGUMENT, msg = "不支持非国补支付！").toMap())
            return
        }
        //检查支付金额是否小于12位的数字
        //金额转分并补足12位，300.00元实际传入000000030000
        var amt = java.math.BigDecimal(payParamsMap.remove("amt") ?: "0").movePointRight(2).toBigInteger().toString()
        // The same cent conversion and 12-digit limit as for refunds apply here.
        if (amt.length > 12) {
            resultCallback.success(NativePayResult(NativePayResult.CODE_ILLEGAL_ARGUMENT, msg = "支付金额过大！").toMap())
            return
        }
        //金额不满12位数，在前面添0
        for (i in 0 until (12 - amt.length)) {
            amt = "0$amt"
        }
        //检查订单号小于32位字符
        var transactionId = payParamsMap.remove("pay_order_no") ?: ""//交易订单号
        // Order numbers longer than 32 characters keep only their first 32.
        if (transactionId.length > 32) {
            transactionId = transactionId.substring(0, 32)
        }
        //订单号不满32位，在前面添0
        var transId = transactionId
        // Padding is on the left: "A123" becomes 28 zeros followed by "A123", and an empty order
        // number becomes 32 zeros.
        for (i in 0 until (32 - transId.length)) {
            transId = "0$transId"
        }
        payParamsMap["amt"] = amt
        payParamsMap["transOrderNo"] = transId
        val intent = Intent()
        intent.component = ComponentName(
            "com.abc.smartpos.bankpay",
            "com.abc.smartpos.bankpay.ui.MainActivity"
        )
        intent.putExtra("appName", "农行收单应用")
        intent.putExtra("transId", if (TextUtils.isEmpty(payParamsMap["discountCode"])) "消费" else "云闪付被扫国补")
        val gson = Gson()
        intent.putExtra("transData", gson.toJson(payParamsMap))
        Logger.log(LogLevel.i, "IntegrationPay", "发起农行支付:$payParamsMap")
        activity.startActivityForResult(intent, AbcHandsetPayKt.ABC_HANDSET_PAY_CODE)

        // Kind 0 makes `onActivityResult` use the payment wording.
        this.resultCallback = Pair(resultCallback, 0)

    }
}
