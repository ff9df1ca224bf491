/*
 * Controls an audio player exposes: lifecycle steps (prepare, start, pause, stop, reset, release),
 * looping, speed, volume, source and context binding, seeking, and position and duration returned
 * as Integer objects.
 */
package audiofocus;

import audiocontext.AudioContextAndroid;
import audiosource.Source;

public interface PlayerControl {
    void pause();

    void prepare();

    void release();

    void reset();

    boolean isLooping();

    boolean isPlaying();

    void updateContext(AudioContextAndroid context);

    void setLooping(boolean looping);

    void setSpeed(float speed);

    void setVolume(float leftVolume, float rightVolume);

    void setSource(Source source);

    void start();

    void stop();

    void seekTo(int position);

    Integer getCurrentPosition();

    Integer getDuration();
}
