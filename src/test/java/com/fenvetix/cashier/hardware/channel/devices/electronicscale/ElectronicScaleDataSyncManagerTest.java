/*
 * Runs the scale data-sync API against the Telrinix SDK shadow. The shadow records each task as an
 * array, counts initialize and finalize calls, and keeps per-address scale data. The first test
 * traces writePLU, writeHotKey and readScaleData through those task fields and the temp file that
 * carries the data. The second test covers the other brand, an address with no scale, a failure
 * code set on the shadow, and an address that is not an IP.
 */
package com.fenvetix.cashier.hardware.channel.devices.electronicscale;

import static com.fenvetix.cashier.hardware.channel.HardwareChannel.pigeon;
import static org.junit.Assert.*;

import com.fenvetix.cashier.hardware.channel.HardwareChannel;

import host.Launcher;
import host.devices.ShadowTelrinixSDK;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.FlutterException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

/** NativeElectronicScaleDataSyncApi from the Dart side, on a Telrinix scale at a loopback address. */
@RunWith(RobolectricTestRunner.class)
public class ElectronicScaleDataSyncManagerTest {
    static final String ADDR = "127.0.0.5";

    /**
     * Positional arguments: "m", the brand, the address, 0L and the data, all in the order the
     * pigeon API expects.
     */
    static Object sync(FlutterEngine engine, String method, String brand, String address, String data) {
        return pigeon(engine, Launcher.PLAIN, "NativeElectronicScaleDataSyncApi." + method, "m", brand, address, 0L, data);
    }

    @Test
    public void telrinixScaleTakesAndGivesItsData() throws Exception {
        FlutterEngine engine = HardwareChannel.start("desktop");
        // The two numbers given to addScale come back in the task reversed, at fields 1 and 2 as 9
        // then 7.
        ShadowTelrinixSDK.addScale(ADDR, 7, 9);
        assertEquals(true, sync(engine, "writePLU", "telrinix", ADDR, "苹果,1"));
        // Field 5 of the task is the temp file through which the data goes to the SDK.
        String path = (String) ShadowTelrinixSDK.tasks.get(0)[5];
        assertTrue(path.endsWith("/temp/telrinixScaleSync.text"));
        assertEquals(Arrays.asList(ADDR, 9, 7, 0, 0, path, 0), Arrays.asList(ShadowTelrinixSDK.tasks.get(0)));
        // The text reaches the scale GBK-encoded, so the Chinese characters survive as two-byte
        // codes.
        assertArrayEquals("苹果,1".getBytes(Charset.forName("GBK")), ShadowTelrinixSDK.scales.get(ADDR).data);

        assertEquals(true, sync(engine, "writeHotKey", "telrinix", ADDR, "苹果,1"));
        // writeHotKey differs from writePLU in fields 3 and 4: 0,3 instead of 0,0.
        assertEquals(Arrays.asList(0, 3), Arrays.asList(ShadowTelrinixSDK.tasks.get(1)).subList(3, 5));

        assertEquals(path, sync(engine, "readScaleData", "telrinix", ADDR, "3"));
        // Reading sets field 3 to 1, and the answer is the same temp-file path, now holding what
        // the scale gave back.
        assertEquals(Arrays.asList(1, 3), Arrays.asList(ShadowTelrinixSDK.tasks.get(2)).subList(3, 5));
        assertArrayEquals("苹果,1".getBytes(Charset.forName("GBK")), Files.readAllBytes(new File(path).toPath()));
        assertEquals(3, ShadowTelrinixSDK.initializes);
        // Each of the three calls initialized the SDK once and finalized it once.
        assertEquals(3, ShadowTelrinixSDK.finalizes);

        assertEquals(false, sync(engine, "writeTemplate", "telrinix", ADDR, "t"));
        // writeTemplate is not handled for telrinix: it answers false and adds no task.
        assertEquals(3, ShadowTelrinixSDK.tasks.size());
    }

    @Test
    public void otherBrandsFailuresAndBadAddresses() {
        FlutterEngine engine = HardwareChannel.start("desktop");
        ShadowTelrinixSDK.addScale(ADDR, 1, 1);
        assertEquals(false, sync(engine, "writePLU", "other", ADDR, "x"));
        assertEquals(false, sync(engine, "writeHotKey", "other", ADDR, "x"));
        assertNull(sync(engine, "readScaleData", "other", ADDR, "0"));
        // For brand "other" the SDK is never reached, so no task is recorded.
        assertTrue(ShadowTelrinixSDK.tasks.isEmpty());
        // no scale at the address: the SDK is finalized, no task runs
        assertEquals(false, sync(engine, "writePLU", "telrinix", "127.0.0.6", "x"));
        assertNull(sync(engine, "readScaleData", "telrinix", "127.0.0.6", "0"));
        // One finalize for each of the two calls to the empty address.
        assertEquals(2, ShadowTelrinixSDK.finalizes);
        // the device reports failure code 2
        ShadowTelrinixSDK.finalCode = 2;
        assertEquals(false, sync(engine, "writePLU", "telrinix", ADDR, "x"));
        // With final code 2, writes answer false and reads answer null.
        assertNull(sync(engine, "readScaleData", "telrinix", ADDR, "0"));
        FlutterException e = assertThrows(FlutterException.class, () -> sync(engine, "writePLU", "telrinix", "abc", "x"));
        // "abc" is not an IP, so a RuntimeException reaches Dart as a pigeon error whose code is
        // the exception's toString text.
        assertEquals("java.lang.RuntimeException: Invalid addr", e.code);
    }
}
