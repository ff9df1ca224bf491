/*
 * Builds an Android audio context with speech content and alarm usage, applies it to a MediaPlayer
 * and reads the player's attributes back through its Robolectric shadow.
 */
package audiocontext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioContextAndroidTest {
    @Test
    public void playerGetsTheUsageAndContentType() {
        MediaPlayer player = new MediaPlayer();
        new AudioContextAndroid(false, false, AudioAttributes.CONTENT_TYPE_SPEECH, AudioAttributes.USAGE_ALARM,
                AudioManager.AUDIOFOCUS_GAIN, AudioManager.MODE_NORMAL).applyToPlayer(player);
        AudioAttributes attributes = shadowOf(player).getAudioAttributes();
        // Both values are compared as one list, so a failure shows usage and content type side by
        // side.
        assertEquals(Arrays.asList(AudioAttributes.USAGE_ALARM, AudioAttributes.CONTENT_TYPE_SPEECH),
                Arrays.asList(attributes.getUsage(), attributes.getContentType()));
    }
}
