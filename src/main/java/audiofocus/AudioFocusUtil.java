/*
 * Starts an AudioFocusRequest builder for a focus-gain value; callers set the rest.
 */
package audiofocus;

import android.media.AudioFocusRequest;

public abstract class AudioFocusUtil {
    public static AudioFocusRequest.Builder builder(final int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
