/*
 * Hosts the Flutter UI, adds a product-flavour Dart entrypoint argument before the engine starts,
 * and restarts the text input connection once the soft keyboard is gone. onCreate registers two
 * global-layout listeners: one caches the running engine under engineCacheKey on the first layout
 * and removes itself, and the other checks every layout and, when a cached engine exists, restarts
 * input on its FlutterView through reflection.
 */
package com.fenvetix.cashier.pda

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.ViewTreeObserver

import app.device.FeatureFlags

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngineCache

import java.util.ArrayList

class MainActivity : FlutterActivity() {
    // 缓存引擎的 key
    val engineCacheKey: String = "main_engine"

    /**
     * 向 dart_entrypoint_args 追加 "productFlavor=official"。
     * 在 super.onCreate 之前调用，确保 FlutterActivity 读取 intent 时参数已就位。
     */
    private fun addProductFlavorArg() {
        // With no intent, a fresh one is set to hold the extra; a missing argument list starts as
        // a new ArrayList.
        val existingIntent = intent ?: Intent().also { setIntent(it) }
        @Suppress("UNCHECKED_CAST")
        val entrypointArgs = (
            existingIntent.getSerializableExtra("dart_entrypoint_args")
                as ArrayList<String>?
            ) ?: ArrayList()
        entrypointArgs.add("productFlavor=official")
        existingIntent.putStringArrayListExtra("dart_entrypoint_args", entrypointArgs)
    }

    /**
     * 当键盘关闭时重启输入法连接：
     * 调用 inputMethodManager.restartInput(flutterView) 强制重置 IME。
     */
    private fun restartInputIfKeyboardClosed() {
        val decorView = window.decorView
        val rect = Rect()
        decorView.getWindowVisibleDisplayFrame(rect)
        // Height below the visible frame: root 1920 with bottom 1920 gives 0; bottom 1776 with a
        // 144 px nav bar gives 144, also treated as closed; bottom 1000 gives 920 and skips the
        // restart.
        val keyboardHeight = decorView.rootView.height - rect.bottom
        val navHeight = getNavigationBarHeight(this)

        // 键盘高度为 0 说明刚关闭（部分设备含导航栏高度则取其一）
        if (keyboardHeight == 0 || keyboardHeight == navHeight) {
            // Null until the caching listener in onCreate has stored the engine, so earlier
            // layouts do nothing.
            val engine = FlutterEngineCache.getInstance().get(engineCacheKey)
            if (engine != null) {
                try {
                    // 反射获取 PlatformViewsController.flutterView（即 FlutterView，继承 View，可直接传给 restartInput）
                    val controllerClass =
                        io.flutter.plugin.platform.PlatformViewsController::class.java
                    // Both lookups rely on private Flutter field names; a rename or failed cast
                    // lands in the catch below and skips the restart.
                    val flutterViewField =
                        controllerClass.getDeclaredField("flutterView").apply {
                            isAccessible = true
                        }
                    val flutterView = flutterViewField.get(
                        engine.platformViewsController
                    ) as io.flutter.embedding.android.FlutterView

                    // 从 flutterView 获取私有 textInputPlugin
                    val pluginField =
                        io.flutter.embedding.android.FlutterView::class.java
                            .getDeclaredField("textInputPlugin")
                            .apply {
                                isAccessible = true
                            }
                    val textInputPlugin =
                        pluginField.get(flutterView) as io.flutter.plugin.editing.TextInputPlugin?
                    textInputPlugin?.inputMethodManager?.restartInput(flutterView)
                } catch (_: Exception) {
                    // 任一反射步骤失败则静默跳过
                }
            }
        }
    }

    @SuppressLint("InternalInsetResource", "DiscouragedApi")
    fun getNavigationBarHeight(context: Context): Int {
        val resources = context.resources
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        // Returns 0 when the platform defines no such dimension, leaving a height of 0 as the only
        // closed case.
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 在 super.onCreate 之前追加启动参数，FlutterActivity 初始化引擎时会读到
        addProductFlavorArg()
        super.onCreate(savedInstanceState)

        // 注册品牌识别
        FeatureFlags.setBrand(Build.BRAND)

        // 监听全局布局变化，键盘显示/隐藏时触发
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener {
            // Fires on every layout pass, so restartInput runs on each layout while the keyboard
            // is hidden.
            restartInputIfKeyboardClosed()
        }

        // 缓存复用
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removed first so caching happens once; if flutterEngine is null then,
                    // nothing is cached and there is no retry.
                    window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    flutterEngine?.let {
                        FlutterEngineCache
                            .getInstance()
                            .put(engineCacheKey, it)
                    }
                }
            }
        )
    }
}
