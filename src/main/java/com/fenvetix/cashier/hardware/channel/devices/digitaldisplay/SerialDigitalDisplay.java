package com.fenvetix.cashier.hardware.channel.devices.digitaldisplay;

import androidx.annotation.NonNull;

import com.fenvetix.cashier.hardware.channel.serial.SerialDeviceConnector;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 串口客显: a customer display on a serial port at 2400 baud, driven with the common display
 * commands: ESC @ resets, ESC s n lights label n (0-4), ESC Q A text CR shows the text.
 */
public class SerialDigitalDisplay extends AbsDigitalDisplay {

    @Override
    public boolean sendWithLabel(@NonNull String address, @NonNull String text, @NonNull String symble) {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x1B);
        command.write('@');
        // Labels other than "0".."4" light nothing.
        if (symble.length() == 1 && symble.charAt(0) >= '0' && symble.charAt(0) <= '4') {
            command.write(0x1B);
            command.write('s');
            command.write(symble.charAt(0));
        }
        command.write(0x1B);
        command.write('Q');
        command.write('A');
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        command.write(bytes, 0, bytes.length);
        command.write(0x0D);
        // The address is a bare device name, as for the cash box: "ttyS1" becomes "/dev/ttyS1".
        SerialDeviceConnector serial = new SerialDeviceConnector("/dev/" + address, 2400);
        boolean written = serial.write(command.toByteArray());
        serial.release();
        return written;
    }

    @Override
    public void onRelease() {
        // Each send opens and releases its own port, so no port stays open.
    }
}
