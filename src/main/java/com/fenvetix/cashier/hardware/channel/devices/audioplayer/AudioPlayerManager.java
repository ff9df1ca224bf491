/*
 * Exposes the native player API over Pigeon channels and feeds byte chunks to one AudioPlayer at a
 * time. The channels are registered in the constructor only when the plugin has an engine binding.
 * Each audioPlayer call reuses the live player, or makes a new one when none exists or the last
 * has finished. With autoCancellation, the current player is dropped first, so new audio replaces
 * whatever was still queued.
 */
package com.fenvetix.cashier.hardware.channel.devices.audioplayer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvetix.cashier.hardware.channel.AbsManagerAbility;
import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.pigeon.NativePlayerChannels;
import com.fenvetix.cashier.hardware.channel.pigeon.NativePlayerGenerated;

/**
 * 音频播放器管理器
 */
public class AudioPlayerManager extends AbsManagerAbility implements NativePlayerGenerated.NativePlayerApi {
    @Nullable
    private AudioPlayer audioPlayer;

    public AudioPlayerManager(@NonNull HardwareChannelPlugin hardwareChannelPlugin) {
        super(hardwareChannelPlugin);
        if (null != getPluginBinding()) {
            NativePlayerChannels.setUp(getPluginBinding().getBinaryMessenger(), this);
        }
    }

    /**
     * Wraps a numeric code and message into the Pigeon result; every method shown returns code 0.
     */
    private NativePlayerGenerated.NativePlayerApiResult apiResult(int code, String message) {
        return new NativePlayerGenerated.NativePlayerApiResult.Builder()
                .setCode((long) code)
                .setMessage(message)
                .build();
    }

    @NonNull
    @Override
    public NativePlayerGenerated.NativePlayerApiResult initialize(@NonNull Long index, @NonNull String languageCode) {
        // Ignores both arguments and always reports success.
        return apiResult(0, "成功");
    }

    @NonNull
    @Override
    public NativePlayerGenerated.NativePlayerApiResult audioPlayer(@NonNull byte[] data, @NonNull Long delay, @NonNull Boolean autoCancellation, @NonNull String format) {
        if (autoCancellation && null != audioPlayer) {
            audioPlayer.release();
            audioPlayer = null;
        }
        if (null == audioPlayer || audioPlayer.isComplete) {
            // The completion callback is empty because the manager detects finished players by
            // their isComplete flag instead.
            audioPlayer = new AudioPlayer(() -> {
            });
        }
        // The Long delay is narrowed to int milliseconds, so values beyond the int range wrap.
        audioPlayer.setAudioData(new AudioPlayer.AudioData(data, delay.intValue()));
        return apiResult(0, "成功");
    }

    @Override
    public void onRelease() {
        super.onRelease();

        // Stops playback and frees the track when the plugin clears its managers.
        if (null != audioPlayer) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }
}
