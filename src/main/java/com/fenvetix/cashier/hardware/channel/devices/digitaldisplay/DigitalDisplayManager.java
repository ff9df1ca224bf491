/*
 * Handles display calls from the platform channel and forwards only sendWithLabel to a serial
 * display driver. open swaps in a new SerialDigitalDisplay after releasing any earlier one, and
 * onRelease releases the driver after the base manager's own cleanup. sendWithLabel reaches no
 * device until open has run. Every method returns code 0 with the success message, whatever the
 * driver does.
 */
package com.fenvetix.cashier.hardware.channel.devices.digitaldisplay;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvetix.cashier.hardware.channel.AbsManagerAbility;
import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeDisplayGenerated;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeDisplayGenerated.NativeDisplayApiResult;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeDisplayChannels;

/**
 * 数码管控制
 */
public class DigitalDisplayManager extends AbsManagerAbility
        implements NativeDisplayGenerated.NativeDisplayApi {

    /**
     * The display driver, set by open. While it is null, sendWithLabel and onRelease skip the
     * device step.
     */
    @Nullable
    AbsDigitalDisplay absDigitalDisplay;


    public DigitalDisplayManager(@NonNull HardwareChannelPlugin hardwareChannelPlugin) {
        super(hardwareChannelPlugin);
        if (getPluginBinding() != null) {
            NativeDisplayChannels.setUp(getPluginBinding().getBinaryMessenger(), this);
        }
    }

    /**
     * Widens the int code to the long the generated builder takes, so result(0, "成功") carries code
     * 0L.
     */
    private NativeDisplayApiResult result(int code, String msg) {
        return new NativeDisplayApiResult.Builder()
                .setCode((long) code)
                .setMessage(msg)
                .build();
    }

    @Override
    @NonNull
    public NativeDisplayApiResult close(@NonNull String address) {
        // close, lightOff, send and sendRaw return success without touching any device.
        return result(0, "成功");
    }

    @Override
    @NonNull
    public NativeDisplayApiResult lightOff(@NonNull String address) {
        return result(0, "成功");
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (absDigitalDisplay != null) {
            absDigitalDisplay.onRelease();
        }
    }

    @Override
    @NonNull
    public NativeDisplayApiResult open(@NonNull String address, @NonNull String deviceModel, @NonNull String connectionMethod) {
        // Releasing the old driver before replacing it keeps a repeated open from leaving the
        // previous driver unreleased. The address, model and connection arguments do not change
        // which driver is made.
        if (absDigitalDisplay != null) {
            absDigitalDisplay.onRelease();
        }
        absDigitalDisplay = new SerialDigitalDisplay();
        return result(0, "成功");
    }

    @Override
    @NonNull
    public NativeDisplayApiResult send(@NonNull String address, @NonNull String info) {
        return result(0, "成功");
    }

    @Override
    @NonNull
    public NativeDisplayApiResult sendRaw(@NonNull String address, @NonNull byte[] data) {
        return result(0, "成功");
    }

    @Override
    @NonNull
    public NativeDisplayApiResult sendWithLabel(@NonNull String address, @NonNull String info, @NonNull String label) {
        // The driver's boolean result is not checked, so this call reports success even when open
        // was never called.
        if (absDigitalDisplay != null) {
            absDigitalDisplay.sendWithLabel(address, info, label);
        }
        return result(0, "成功");
    }
}
