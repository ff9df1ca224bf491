/*
 * Flutter plugin entry point that opens the "hardware_channel_plugin" method channel and builds
 * the device managers on request. The manager list is static, so every plugin instance shares it,
 * and each manager reaches the engine binding through the plugin that created it. A Flutter
 * "initialize" call sets the global SystemType, tears down earlier managers, and creates eight new
 * ones only when an engine binding exists. A "release" call tears them down. Each incoming call
 * goes first to every manager, then to ThirdUnityPay, and only then to the plugin's own methods.
 */
package com.fenvetix.cashier.hardware.channel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvetix.cashier.hardware.channel.devices.SystemType;
import com.fenvetix.cashier.hardware.channel.devices.audioplayer.AudioPlayerManager;
import com.fenvetix.cashier.hardware.channel.devices.cashbox.CashBoxManager;
import com.fenvetix.cashier.hardware.channel.devices.digitaldisplay.DigitalDisplayManager;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.datasync.ElectronicScaleDataSyncManager;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.ElectronicScaleManager;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterManager;
import com.fenvetix.cashier.hardware.channel.devices.tts.TtsManager;
import com.fenvetix.cashier.hardware.channel.serial.SerialManager;
import com.fenvetix.cashier.hardware.channel.thirdpay.handset.ThirdUnityPay;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HardwareChannelPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    @Nullable
    protected FlutterPlugin.FlutterPluginBinding flutterPluginBinding;
    @Nullable
    private MethodChannel channel;
    /**
     * Static registry shared by all plugin instances. Order matters: getContext reads index 0 and
     * onMethodCall offers calls in insertion order.
     */
    @NonNull
    private static final List<AbsManagerAbility> absAbilityManagers = new ArrayList<>();
    private final ThirdUnityPay thirdUnityPay = new ThirdUnityPay();

    /**
     * 获取应用上下文
     *
     * @return 应用上下文
     */
    @Nullable
    public static Context getContext() {
        // Gets the context through the first manager's plugin binding. It is null before
        // initialize, after release, or once that plugin has detached.
        if (!absAbilityManagers.isEmpty()) {
            return absAbilityManagers.get(0).getAppContext();
        }
        return null;
    }

    /**
     * 根据管理器类型获取管理器实例
     *
     * @param managerClass 管理器类类型
     * @return 指定类型的管理器实例
     */
    @Nullable
    public static <T extends AbsManagerAbility> T getManager(Class<T> managerClass) {
        for (AbsManagerAbility manager : absAbilityManagers) {
            // Compares exact classes, so asking for a superclass returns null, and the first match
            // in list order wins.
            if (manager.getClass() == managerClass) {
                //noinspection unchecked
                return (T) manager;
            }
        }
        return null;
    }

    /**
     * 释放所有管理器实例资源
     */
    private void release() {
        for (AbsManagerAbility manager : absAbilityManagers) {
            // Each onRelease runs in its own try, so one failing manager does not stop the rest.
            // The list is cleared afterwards.
            try {
                manager.onRelease();
            } catch (Exception ignored) {
            }
        }
        absAbilityManagers.clear();
    }

    /**
     * 插件绑定到 Flutter 引擎时的回调
     *
     * @param flutterPluginBinding Flutter 插件绑定实例
     */

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.flutterPluginBinding = flutterPluginBinding;
        // The Dart side must use this same channel name.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "hardware_channel_plugin");
        channel.setMethodCallHandler(this);
    }

    /**
     * 插件从 Flutter 引擎分离时的回调
     *
     * @param binding Flutter 插件绑定实例
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Only the plugin that owns the current managers releases them, so detaching another
        // instance leaves those managers in place.
        if (!absAbilityManagers.isEmpty() && this == absAbilityManagers.get(0).getPlugin()) {
            release();
        }
        flutterPluginBinding = null;
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
    }

    /**
     * 处理 Flutter 端发送的 MethodCall 调用
     *
     * @param call   MethodCall 对象
     * @param result MethodChannel Result 对象
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        for (AbsManagerAbility manager : absAbilityManagers) {
            // A manager that returns true has already replied, and returning here prevents a
            // second reply.
            if (manager.handlePrinterSpecialChannelMethod(call, result)) return;
        }
        if (thirdUnityPay.onFlutterMethodCall(call, result)) return;
        if (call.method.equals("initialize")) {
            if (call.arguments instanceof Map) {
                // For arguments {"systemType": "PDA"}, SystemType.of lowercases the value and
                // picks PDA, while any other value picks DESKTOP. A missing key leaves the current
                // type unchanged.
                Object systemType = ((Map<String, Object>) call.arguments).get("systemType");
                if (systemType != null) {
                    SystemType.setCurrentSystemType(SystemType.of(systemType.toString()));
                }
            }
            // Releasing first keeps a repeated initialize from adding duplicates, which getManager
            // would otherwise resolve to the older instance.
            release();
            // Without a binding the managers cannot register their channels, so the reply is false
            // and the list stays empty.
            if (flutterPluginBinding != null) {
                // This order fixes which manager sees calls first and makes SerialManager the
                // index-0 source for getContext.
                absAbilityManagers.add(new SerialManager(this));
                absAbilityManagers.add(new ElectronicScaleManager(this));
                absAbilityManagers.add(new ElectronicScaleDataSyncManager(this));
                absAbilityManagers.add(new PrinterManager(this));
                absAbilityManagers.add(new CashBoxManager(this));
                absAbilityManagers.add(new TtsManager(this));
                absAbilityManagers.add(new AudioPlayerManager(this));
                absAbilityManagers.add(new DigitalDisplayManager(this));
                result.success(true);
            } else {
                result.success(false);
            }
        } else if (call.method.equals("release")) {
            release();
            result.success(true);
        } else {
            result.notImplemented();
        }

    }

    /**
     * 插件绑定到 Flutter Activity 时的回调
     *
     * @param binding Activity 插件绑定实例
     */
    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Only the activity binding is forwarded. The config-change and detach callbacks below do
        // nothing, so ThirdUnityPay keeps the binding it was last given.
        thirdUnityPay.setActivityPluginBinding(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    }

    @Override
    public void onDetachedFromActivity() {
    }
}
