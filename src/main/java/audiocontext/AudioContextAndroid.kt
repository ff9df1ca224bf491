/*
 * Holds Android audio settings whose defaults describe media music playback with gain focus and
 * normal mode. Only the usage and content type reach a `MediaPlayer`, through an `AudioAttributes`
 * object built fresh on each call. The remaining fields are carried but not applied here.
 */
package audiocontext

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer

data class AudioContextAndroid(
    val isSpeakerphoneOn: Boolean = false,
    val stayAwake: Boolean = false,
    val contentType: Int = AudioAttributes.CONTENT_TYPE_MUSIC,
    val usageType: Int = AudioAttributes.USAGE_MEDIA,
    val audioFocus: Int = AudioManager.AUDIOFOCUS_GAIN,
    val audioMode: Int = AudioManager.MODE_NORMAL
) {
    fun getAudioAttributes(): AudioAttributes{
        return AudioAttributes.Builder()
            .setUsage(usageType)
            .setContentType(contentType)
            .build()
    }

    fun applyToPlayer(player: MediaPlayer) {
        player.setAudioAttributes(getAudioAttributes())
    }
}
