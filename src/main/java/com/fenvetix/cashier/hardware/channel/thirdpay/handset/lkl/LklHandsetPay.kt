/*
 * Launches the Lakala cloud POS payment app for payments, cancellations and terminal-info queries,
 * and turns its activity results into maps returned over a Flutter MethodChannel. Construction
 * first tries to bind the Lakala service; once connected, the instance is handed to
 * onBindServiceCallback and the binding is released. startPay and cancelPayment store the caller's
 * Result and start the external activity with a request code. onActivityResult, called when this
 * object is registered as an activity-result listener, matches that code, replies once and clears
 * the stored Result. Each start call replaces the stored Result, so only one request is tracked at
 * a time.
 */
package com.fenvetix.cashier.hardware.channel.thirdpay.handset.lkl

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.IBinder

import com.example.flutter_scaffold.LogLevel
import com.fenvetix.cashier.hardware.channel.thirdpay.handset.BasePay
import com.fenvetix.cashier.hardware.channel.thirdpay.handset.NativePayResult

import app.device.Logger

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import java.util.HashMap

class LklHandsetPay(
    private var activity: Activity,
    // 提前绑定拉卡拉服务
    private val onBindServiceCallback: (LklHandsetPay) -> Unit
) : BasePay, PluginRegistry.ActivityResultListener {
    /**
     * Pending reply for the current request; null when nothing is outstanding, in which case an
     * incoming result is logged but answered to nobody.
     */
    private var resultCallback: MethodChannel.Result? = null

    override fun startPay(payParamsMap: HashMap<String, String?>, resultCallback: MethodChannel.Result) {
        this.resultCallback = resultCallback

        val bundle = Bundle()
        Logger.log(LogLevel.i, "IntegrationPay", "发起拉卡拉支付:$payParamsMap")
        // Every entry is copied as a string extra under the same key, null values included.
        for (key in payParamsMap.keys) {
            val value = payParamsMap[key]
            bundle.putString(key, value)
        }
        // 请求代码
        val payResultCode: Int = if ("100000" == payParamsMap["proc_cd"]) {
            // 收集终端信息
            LklHandsetPayKt.LKL_HANDSET_GET_POS_INFO_CODE
        } else {
            // 发起支付
            LklHandsetPayKt.LKL_HANDSET_PAY_CODE
        }
        val intent = Intent()
        val name = ComponentName("com.lkl.cloudpos.payment", "com.lkl.cloudpos.payment.activity.MainMenuActivity")
        intent.component = name
        intent.putExtras(bundle)
        // onActivityResult later switches on this request code: proc_cd "100000" routes the reply
        // to the terminal-info branch, and any other value, a missing proc_cd included, routes it
        // to the payment branch.
        activity.startActivityForResult(intent, payResultCode)
    }

    override fun cancelPayment(payParamsMap: HashMap<String, String?>, resultCallback: MethodChannel.Result) {
        this.resultCallback = resultCallback

        val bundle = Bundle()
        Logger.log(LogLevel.i, "IntegrationPay", "发起拉卡拉支付撤销:$payParamsMap")
        for (key in payParamsMap.keys) {
            val value = payParamsMap[key]
            bundle.putString(key, value)
        }
        val intent = Intent()
        val name = ComponentName("com.lkl.cloudpos.payment", "com.lkl.cloudpos.payment.activity.MainMenuActivity")
        intent.component = name
        intent.putExtras(bundle)
        // Uses the payment request code, so the cancellation outcome is reported through the
        // payment branch of onActivityResult with the same success, cancel and error codes.
        activity.startActivityForResult(intent, LklHandsetPayKt.LKL_HANDSET_PAY_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Every reply goes through success() and never error(); the Dart side tells outcomes apart
        // by the code inside the NativePayResult map.
        when (requestCode) {
            // 支付请求
            LklHandsetPayKt.LKL_HANDSET_PAY_CODE -> when (resultCode) {
                Activity.RESULT_OK -> {
                    Logger.log(LogLevel.i, "IntegrationPay", "支付成功！")
                    resultCallback?.success(NativePayResult(NativePayResult.CODE_SUCCESS, "支付成功").toMap())
                }

                Activity.RESULT_CANCELED -> {
                    Logger.log(LogLevel.e, "IntegrationPay", "支付失败:用户主动取消")
                    resultCallback?.success(NativePayResult(NativePayResult.CODE_CANCEL, "取消支付").toMap())
                }

                else -> {
                    // Any result code other than OK or CANCELED counts as a third-party error; the
                    // message comes from the reason extra and falls back to an empty string when
                    // data or its extras are missing.
                    val errorMessage = data?.extras?.getString("reason") ?: ""
                    Logger.log(LogLevel.e, "IntegrationPay", "支付失败:$errorMessage")
                    resultCallback?.success(NativePayResult(NativePayResult.CODE_THIRD_PAY_ERROR, errorMessage).toMap())
                }
            }
            // 收集终端信息请求
            LklHandsetPayKt.LKL_HANDSET_GET_POS_INFO_CODE -> when (resultCode) {
                // 成功
                Activity.RESULT_OK -> {
                    // Each of the four terminal fields defaults to an empty string when absent, so
                    // the map always carries all four keys.
                    val extraMap = HashMap<String, String>()
                    extraMap["merchant_no"] = data?.extras?.getString("merchant_no") ?: ""
                    extraMap["bank_term_no"] = data?.extras?.getString("bank_term_no") ?: ""
                    extraMap["code_term_no"] = data?.extras?.getString("code_term_no") ?: ""
                    extraMap["fbank_term_no"] = data?.extras?.getString("fbank_term_no") ?: ""
                    Logger.log(LogLevel.i, "IntegrationPay", "终端信息：$extraMap")
                    resultCallback?.success(NativePayResult(NativePayResult.CODE_SUCCESS, "终端信息", extraMap).toMap())
                }
                // 失败
                else -> {
                    // CANCELED gets no special case here: any non-OK result, a user cancel
                    // included, is reported as an error.
                    val errorMessage = data?.extras?.getString("reason") ?: ""
                    Logger.log(LogLevel.e, "IntegrationPay", "获取终端信息失败:$errorMessage")
                    resultCallback?.success(NativePayResult(NativePayResult.CODE_THIRD_PAY_ERROR, errorMessage).toMap())
                }
            }

            else -> {
                // Returning false lets other registered listeners handle request codes that are
                // not this class's; the stored Result is left untouched.
                return false
            }
        }
        // Cleared after replying because a MethodChannel.Result may be answered only once; a
        // repeated result then replies to nobody.
        this.resultCallback = null
        return true
    }

    // 拉卡拉服务连接器
    private val lklServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
        }

        override fun onBindingDied(name: ComponentName?) {
            super.onBindingDied(name)
            Logger.log(LogLevel.e, "IntegrationPay", "初始化失败，onBindingDied")
        }

        override fun onNullBinding(name: ComponentName?) {
            super.onNullBinding(name)
            Logger.log(LogLevel.e, "IntegrationPay", "初始化失败，onNullBinding")
        }

        // The binder is not kept: the connection only confirms the service is reachable, then
        // hands this instance to the callback and is released.
        override fun onServiceConnected(name: ComponentName, iBinder: IBinder) {
            Logger.log(LogLevel.i, "IntegrationPay", "绑定拉卡拉服务成功")
            onBindServiceCallback(this@LklHandsetPay)
            // 注意，不用时需要解绑
            activity.unbindService(this)
        }
    }

    /**
     * Kotlin runs initialisers in declaration order, so lklServiceConnection already exists here;
     * moving this block above that property would pass null to bindService.
     */
    init {
        tryBindLklService(activity)
    }

    private fun tryBindLklService(context: Context) {
        try {
            val innerAction = "lkl_cloudpos_mdx_service"
            val intent = Intent()
            val packageName = "com.lkl.cloudpos.mdxservice"
            intent.setPackage(packageName)
            intent.action = innerAction
            // Looks up services with this package and action; when none match, nothing is bound
            // and onBindServiceCallback is never called.
            val resolveInfos: List<ResolveInfo> = context.packageManager.queryIntentServices(intent, 0)
            if (resolveInfos.size > 0) {
                // 获取目标服务的完整信息
                val serviceInfo = resolveInfos[0].serviceInfo
                val pkg = serviceInfo.packageName
                val cls = serviceInfo.name
                val component = ComponentName(pkg, cls)
                val finalIntent = Intent(intent)
                finalIntent.component = component
                context.bindService(finalIntent, lklServiceConnection, Context.BIND_AUTO_CREATE)
            }
        } catch (ex: Exception) {
            Logger.log(LogLevel.e, "IntegrationPay", "初始化失败，找不到拉卡拉服务")
            ex.printStackTrace()
        }
    }
}
