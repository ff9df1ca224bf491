/*
 * Bridges cash drawer requests from the platform channel to the drawer controllers. The
 * constructor registers this object as channel handler when a plugin binding exists, then fills
 * cashBoxList once. open passes each request to every entry in order, while openBySerial writes
 * straight to a serial device without using the list.
 */
package com.fenvetix.cashier.hardware.channel.devices.cashbox;

import androidx.annotation.NonNull;

import com.fenvetix.cashier.hardware.channel.AbsManagerAbility;
import com.fenvetix.cashier.hardware.channel.HardwareChannelPlugin;
import com.fenvetix.cashier.hardware.channel.devices.cashbox.impl.IminCashBox;
import com.fenvetix.cashier.hardware.channel.devices.cashbox.impl.MeiTuanCashBox;
import com.fenvetix.cashier.hardware.channel.devices.cashbox.impl.SunmiCashBox;
import com.fenvetix.cashier.hardware.channel.devices.printer.PrinterManager;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeCashBoxGenerated;
import com.fenvetix.cashier.hardware.channel.pigeon.NativeCashBoxChannels;
import com.fenvetix.cashier.hardware.channel.serial.SerialDeviceConnector;

import java.util.ArrayList;
import java.util.List;

/**
 * 钱箱管理
 */
public class CashBoxManager extends AbsManagerAbility implements NativeCashBoxGenerated.NativeCashBoxApi {

    List<ICashBox> cashBoxList = new ArrayList<>();

    public CashBoxManager(@NonNull HardwareChannelPlugin hardwareChannelPlugin) {
        super(hardwareChannelPlugin);
        if (getPluginBinding() != null) {
            NativeCashBoxChannels.setUp(getPluginBinding().getBinaryMessenger(), this);
        }
        loadAllCashBoxController();
    }

    private void loadAllCashBoxController() {
        cashBoxList.add(new IminCashBox());
        cashBoxList.add(new MeiTuanCashBox());
        cashBoxList.add(new SunmiCashBox());

        // Looked up only at construction, so if no printer manager is available at that point,
        // open never reaches it.
        PrinterManager printerManager = getManager(PrinterManager.class);
        if (printerManager != null) {
            cashBoxList.add(printerManager);
        }
    }

    @Override
    public void open(@NonNull String cashBoxId) {
        //for 适配逻辑
        for (ICashBox cashBox : cashBoxList) {
            // Nothing here catches exceptions, so one thrown by an entry skips every entry after
            // it.
            cashBox.openCashBox(cashBoxId);
        }
    }

    @Override
    public void openBySerial(@NonNull String address, @NonNull String data) {
        // The path is "/dev/" plus the address, so "ttyS1" gives "/dev/ttyS1"; the connector is
        // released right after its one write of a fixed sequence.
        SerialDeviceConnector serial = new SerialDeviceConnector("/dev/" + address, 2400);
        byte[] pulse = new byte[]{0x1B, 0x70, 0x00, 0x3C, (byte) 0xFF};
        serial.write(pulse);
        serial.release();
    }
}
