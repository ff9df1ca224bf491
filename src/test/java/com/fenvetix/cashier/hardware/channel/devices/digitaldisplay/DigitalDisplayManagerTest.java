/*
 * Drives NativeDisplayApi against a pseudo-terminal. It reads back the bytes that reach the
 * display's side and the baud rate the port was set to.
 */
package com.fenvetix.cashier.hardware.channel.devices.digitaldisplay;

import static com.fenvetix.cashier.hardware.channel.HardwareChannel.hex;
import static com.fenvetix.cashier.hardware.channel.HardwareChannel.pigeon;
import static org.junit.Assert.*;

import com.fenvetix.cashier.hardware.channel.HardwareChannel;

import host.Launcher;

import io.flutter.embedding.engine.FlutterEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** NativeDisplayApi from the Dart side, with a customer display on a pseudo-terminal. */
@RunWith(RobolectricTestRunner.class)
public class DigitalDisplayManagerTest {
    /**
     * Every display call here answers code 0 with the success message.
     */
    private static final List<Object> OK = Arrays.asList(0L, "成功");

    @Test
    public void sendWithLabelReachesTheDisplayAfterOpen() throws Exception {
        FlutterEngine engine = HardwareChannel.start("desktop");
        try (HardwareChannel.Pty pty = new HardwareChannel.Pty()) {
            String address = pty.address();
            assertEquals(OK, pigeon(engine, Launcher.PLAIN, "NativeDisplayApi.sendWithLabel", address, "1", "1"));
            // sendWithLabel before open still answers OK but puts no bytes on the port within 300
            // ms.
            assertEquals(0, pty.read(300).length);
            assertEquals(OK, pigeon(engine, Launcher.PLAIN, "NativeDisplayApi.open", address, "", "serial"));
            assertEquals(OK, pigeon(engine, Launcher.PLAIN, "NativeDisplayApi.send", address, "x"));
            assertEquals(OK, pigeon(engine, Launcher.PLAIN, "NativeDisplayApi.sendRaw", address, new byte[]{1}));
            assertEquals(OK, pigeon(engine, Launcher.PLAIN, "NativeDisplayApi.lightOff", address));
            assertEquals(OK, pigeon(engine, Launcher.PLAIN, "NativeDisplayApi.close", address));
            // None of the calls from open through close put bytes on the port within this 300 ms
            // read.
            assertEquals(0, pty.read(300).length);
            assertEquals(OK, pigeon(engine, Launcher.PLAIN, "NativeDisplayApi.sendWithLabel", address, "12.50", "2"));
            // Traced: the value "12.50" goes out as its ASCII bytes 31322E3530, the label "2" as
            // byte 32 after 1B73, and the frame ends with 0D.
            assertArrayEquals(hex("1B40 1B7332 1B5141 31322E3530 0D"), pty.read(3000));
            assertEquals("2400", pty.speed());
            // only labels "0".."4" are lit
            assertEquals(OK, pigeon(engine, Launcher.PLAIN, "NativeDisplayApi.sendWithLabel", address, "9", "x"));
            // With label "x" the 1B73 part is left out, and the value "9" goes out as 39.
            assertArrayEquals(hex("1B40 1B5141 39 0D"), pty.read(3000));
        }
    }
}
