/*
 * Adds the app's five plugin instances to a FlutterEngine, in a fixed order. Each add is in its
 * own try block, so an Exception from one plugin's constructor or registration is logged under TAG
 * and the remaining plugins are still added.
 */
package io.flutter.plugins;

import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine; FlutterActivity calls it from configureFlutterEngine.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        // Only Exception is caught here, so an Error such as a missing class is not logged here
        // and stops the plugins after it from being added.
        try {
            flutterEngine.getPlugins().add(new com.example.flutter_scaffold.FlutterScaffoldPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin flutter_scaffold, com.example.flutter_scaffold.FlutterScaffoldPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.example.hardware_camera_base.CameraPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin hardware_camera_base, com.example.hardware_camera_base.CameraPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin hardware_channel_plugin, com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin", e);
        }
        try {
            // FaceRecognitionPluginTest checks that the engine holds this plugin after
            // MainActivity starts.
            flutterEngine.getPlugins().add(new alipay.FaceRecognitionPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin ai_sdk_ali, alipay.FaceRecognitionPlugin", e);
        }
        try {
            // This plugin is logged under the hardware_device_nfc name.
            flutterEngine.getPlugins().add(new lanlafen.LanlaFen());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin hardware_device_nfc, lanlafen.LanlaFen", e);
        }
    }
}
