/*
 * Plays queued 16 kHz mono 16-bit PCM chunks through a streaming AudioTrack on a dedicated worker
 * thread. Callers offer AudioData to the queue, and the worker takes each chunk in turn. It writes
 * the chunk, waits for playback, pauses a fixed time, then waits the chunk's own delay. If the
 * queue is empty after a chunk, the worker stops, runs the completion callback and releases the
 * track, so each player is used once.
 */
package com.fenvetix.cashier.hardware.channel.devices.audioplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenvetix.cashier.hardware.channel.utils.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 音频播放器
 */
public class AudioPlayer {
    private final LinkedBlockingQueue<AudioData> audioQueue = new LinkedBlockingQueue<>();
    private final int iMinBufSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
    /**
     * The track buffer is eight times the minimum that getMinBufferSize reports for this format.
     */
    private final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, iMinBufSize * 8, AudioTrack.MODE_STREAM);
    private final Thread runningTread;
    final CompleteCallback completeCallback;
    volatile boolean isComplete = false;
    final Object lock = new Object();

    AudioPlayer(CompleteCallback completeCallback) {
        this.completeCallback = completeCallback;
        // The worker starts before play() is called and blocks on the queue until data arrives.
        runningTread = new Thread(() -> {
            while (!isComplete) {
                try {
                    // Blocks until a chunk arrives. An interrupt from release throws here, the
                    // catch swallows it, and the loop ends because isComplete is already true.
                    final AudioData audioData = audioQueue.take();
                    synchronized (lock) {
                        if (null != audioData.data && audioData.data.length > 0) {
                            audioTrack.write(audioData.data, 0, audioData.data.length);
                        }
                        int currentPosition = audioTrack.getPlaybackHeadPosition();
                        // One 16-bit mono frame is 2 bytes, so data.length / 2 is the chunk's
                        // frame count; for example, 32000 bytes is 16000 frames, or one second at
                        // 16 kHz. The loop polls every 1 ms while the head position is above 0 and
                        // below that count.
                        while (null != audioData.data && currentPosition > 0 && currentPosition < audioData.data.length / 2) {
                            currentPosition = audioTrack.getPlaybackHeadPosition();
                            lock.wait(1);
                        }
                        // Waits a fixed 500 ms after every chunk, then the chunk's delay in
                        // milliseconds if it is positive.
                        lock.wait(500);
                        if (audioData.delay > 0) {
                            lock.wait(audioData.delay);
                        }
                        // A chunk offered during the waits keeps the worker running. Otherwise the
                        // player marks itself complete, and later offers are never played, which
                        // is why the manager checks isComplete.
                        if (audioQueue.isEmpty()) {
                            isComplete = true;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            completeCallback.onComplete();
            // Runs on the worker itself, so the interrupt inside release targets the thread
            // already finishing.
            release();
        });
        runningTread.start();
        audioTrack.play();
    }

    void release() {
        try {
            try {
                isComplete = true;
                runningTread.interrupt();
            } catch (Exception e) {
                LogUtil.logE("AudioPlayer", "释放资源:" + e);
            }
            audioQueue.clear();
            // Flush and stop happen only while playing, but the finally block always releases the
            // track.
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.flush();
                audioTrack.stop();
            }
        } catch (Exception e) {
            LogUtil.logE("AudioPlayer", "释放资源:" + e);
        } finally {
            audioTrack.release();
        }
    }

    void setAudioData(AudioData audioData) {
        this.audioQueue.offer(audioData);
    }

    public static class AudioData {
        int delay;
        byte[] data;

        public AudioData(byte[] data, int delay) {
            this.delay = delay;
            this.data = data;
        }
    }

    interface CompleteCallback {
        void onComplete();
    }
}
