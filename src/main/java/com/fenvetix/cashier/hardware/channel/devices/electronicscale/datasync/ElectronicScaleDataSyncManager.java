/*
 * Dispatches the four scale data sync calls that arrive on the platform channel. The constructor
 * registers the manager as handler when a plugin binding exists. Each call then gets a tool for
 * its brand argument from getExecuteApi and passes all its arguments through unchanged. When no
 * tool matches, readScaleData returns null and the three write calls return false.
 */
package com.fenvetix.cashier.hardware.channel.devices.electronicscale.datasync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvetix.cashier.hardware.channel.AbsManagerAbility;
import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.ElectronicScaleBrand;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.datasync.impl.TelrinixScaleDataSyncTool;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeElectronicScaleDataSyncGenerated.NativeElectronicScaleDataSyncApi;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeElectronicScaleDataSyncChannels;

/**
 * Routes data sync calls to a tool chosen by the brand argument. Only telrinix has a tool, so every
 * other brand gets the fallback result.
 */
public class ElectronicScaleDataSyncManager extends AbsManagerAbility
        implements NativeElectronicScaleDataSyncApi {

    /**
     * Uses the simple name of the runtime class, so a subclass gets its own tag.
     */
    protected final String LogTag = getClass().getSimpleName();

    public ElectronicScaleDataSyncManager(@NonNull HardwareChannelPlugin hardwareChannelPlugin) {
        super(hardwareChannelPlugin);
        if (getPluginBinding() != null) {
            NativeElectronicScaleDataSyncChannels.setUp(getPluginBinding().getBinaryMessenger(), this);
        }
    }

    /**
     * Builds a new tool on every call, so no state is kept between calls. The match is exact and
     * case-sensitive: "telrinix" matches, "Telrinix" returns null.
     */
    NativeElectronicScaleDataSyncApi getExecuteApi(@NonNull String brandId) {
        // Calling equals on the constant means a brand that does not match, such as "cas", falls
        // through to null rather than throwing.
        if (ElectronicScaleBrand.telrinix.brandId.equals(brandId)) {
            return new TelrinixScaleDataSyncTool();
        }
        return null;
    }

    @Override
    @Nullable
    public String readScaleData(@NonNull String modelId, @NonNull String brand, @NonNull String method, @NonNull Long filterType, @NonNull String address) {
        NativeElectronicScaleDataSyncApi executeApi = getExecuteApi(brand);
        if (executeApi != null) {
            // The brand is passed on as well as used for routing, so the tool sees the same value
            // that selected it.
            return executeApi.readScaleData(modelId, brand, method, filterType, address);
        }
        // An unmatched brand such as "dahua" returns null here without reaching any device.
        return null;
    }


    @Override
    @NonNull
    public Boolean writeHotKey(@NonNull String modelId, @NonNull String brand, @NonNull String method, @NonNull Long filterType, @NonNull String request) {
        NativeElectronicScaleDataSyncApi executeApi = getExecuteApi(brand);
        if (executeApi != null) {
            return executeApi.writeHotKey(modelId, brand, method, filterType, request);
        }
        // False is returned for any brand without a tool; writePLU and writeTemplate below follow
        // the same pattern.
        return false;
    }

    @Override
    @NonNull
    public Boolean writePLU(@NonNull String modelId, @NonNull String brand, @NonNull String method, @NonNull Long filterType, @NonNull String request) {
        NativeElectronicScaleDataSyncApi executeApi = getExecuteApi(brand);
        if (executeApi != null) {
            return executeApi.writePLU(modelId, brand, method, filterType, request);
        }
        return false;
    }

    @Override
    @NonNull
    public Boolean writeTemplate(@NonNull String modelId, @NonNull String brand, @NonNull String method, @NonNull Long filterType, @NonNull String request) {
        NativeElectronicScaleDataSyncApi executeApi = getExecuteApi(brand);
        if (executeApi != null) {
            return executeApi.writeTemplate(modelId, brand, method, filterType, request);
        }
        return false;
    }
}
