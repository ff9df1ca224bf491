package app.device

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.example.flutter_scaffold.LogLevel

import io.flutter.plugin.common.MethodChannel

/**
 * Writes each line to android.util.Log and, once FlutterScaffoldPlugin hands over its channel,
 * forwards it to the Dart side as a "log" call.
 */
object Logger {
    var channel: MethodChannel? = null

    @JvmStatic
    fun log(level: LogLevel, tag: String, msg: String) {
        try {
            when (level) {
                LogLevel.d -> Log.d(tag, msg)
                LogLevel.i -> Log.i(tag, msg)
                LogLevel.w -> Log.w(tag, msg)
                LogLevel.e -> Log.e(tag, msg)
            }
            val target = channel ?: return
            val args = mapOf("level" to level.level, "tag" to tag, "message" to msg)
            Handler(Looper.getMainLooper()).post {
                try {
                    target.invokeMethod("log", args)
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
    }
}
