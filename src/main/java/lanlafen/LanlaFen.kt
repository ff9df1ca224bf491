/*
 * Exposes NFC support to Flutter over the "hardware_device_nfc" method channel, handling feature
 * checks, reader probing, session open and close, and opening the NFC settings screen. App-wide
 * activity lifecycle callbacks capture the first FlutterActivity, which these calls need. At most
 * one NfcSession is held at a time: "open" creates it, "close" releases it, and pause and resume
 * of any FlutterActivity are passed on to it. New intents reach the session through onNewIntent
 * once the listener registration in onAttachedToEngine succeeds.
 */
package lanlafen

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import app.device.Logger
import com.example.flutter_scaffold.LogLevel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.PluginRegistry.NewIntentListener

class LanlaFen : FlutterPlugin, MethodCallHandler, Application.ActivityLifecycleCallbacks, NewIntentListener {

    /**
     * Assigned in onAttachedToEngine, which must run before onDetachedFromEngine reads it.
     */
    private lateinit var channel: MethodChannel

    private var appContext: Context? = null

    private var messenger: BinaryMessenger? = null

    /**
     * The first FlutterActivity seen by the lifecycle callbacks. Once set, it is not replaced and
     * is cleared only on detach.
     */
    private var activity: FlutterActivity? = null

    /**
     * Non-null means a session is open, and "open" will not create a second one.
     */
    private var session: NfcSession? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        messenger = flutterPluginBinding.binaryMessenger
        // The channel name must match the one the Dart side uses.
        channel = MethodChannel(messenger!!, "hardware_device_nfc")
        channel.setMethodCallHandler(this)
        appContext = flutterPluginBinding.applicationContext
        (appContext as Application).registerActivityLifecycleCallbacks(this)
        try {
            // Registers this plugin for new intents through the engine's private activity binding.
            val clazz = Class.forName("io.flutter.embedding.engine.FlutterEngineConnectionRegistry")
            val field = clazz.getDeclaredField("activityPluginBinding")
            if (field != null) {
                field.isAccessible = true
                // Reads the field from the engine's plugin registry object. Any failure in this
                // block is caught, and onNewIntent is then never registered.
                val binding = field[flutterPluginBinding.flutterEngine.plugins]
                if (binding != null) {
                    val method = binding.javaClass.getDeclaredMethod(
                        "addOnNewIntentListener",
                        NewIntentListener::class.java
                    )
                    method?.invoke(binding, this)
                }
            }
        } catch (e: Exception) {
            // Only logged, so the channel and lifecycle callbacks stay registered.
            Logger.log(LogLevel.e, "nfc", e.toString())
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        (appContext as Application?)?.unregisterActivityLifecycleCallbacks(this)
        appContext = null
        activity = null
        messenger = null
        // Clears all state so a later attach starts fresh.
        session = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "nfcSupport" -> {
                val manager = activity?.packageManager
                // True only when both NFC and host card emulation are present. With no tracked
                // activity the manager is null, and `== true` turns that into false.
                result.success(
                    manager?.hasSystemFeature(PackageManager.FEATURE_NFC) == true &&
                    manager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
                )
            }
            "nfcEnable" -> {
                // A probe: the reader is closed at once, and the result only reports whether one
                // could be created.
                val reader = NfcSession.createReader(activity)
                reader?.close()
                result.success(reader != null)
            }
            "open" -> {
                // When a session already exists the branch is skipped and the answer is still
                // true. With no activity or no reader the answer is false.
                if (messenger != null && activity != null && session == null) {
                    val reader = NfcSession.createReader(activity)
                    if (reader != null) {
                        session = NfcSession(messenger!!, reader)
                    }
                }
                result.success(session != null)
            }
            "close" -> {
                // With no open session this does nothing and still answers true.
                session?.close()
                session = null
                result.success(true)
            }
            "openNfcSetting" -> {
                // With no tracked activity, no screen opens, but the result is still true.
                activity?.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        // Only FlutterActivity instances count, and the first one wins.
        if (this.activity == null && activity is FlutterActivity) {
            this.activity = activity
        }
    }

    override fun onActivityStarted(activity: Activity) {
        if (this.activity == null && activity is FlutterActivity) {
            this.activity = activity
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (this.activity == null && activity is FlutterActivity) {
            this.activity = activity
        }
        // Resume is forwarded for any FlutterActivity, not only the tracked one.
        if (activity is FlutterActivity) {
            session?.resume()
        }
    }

    override fun onActivityPaused(activity: Activity) {
        Log.i("HardwareDeviceLanlaFen", "onActivityPaused")
        // Pause is forwarded the same way, for any FlutterActivity.
        if (activity is FlutterActivity) {
            session?.pause()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivityDestroyed(activity: Activity) {}

    override fun onNewIntent(intent: Intent): Boolean {
        // False whenever no session is open. Otherwise the session's own answer is returned.
        return session?.handleIntent(intent) == true
    }
}
