package com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.impl;

import static org.junit.Assert.*;

import android.util.Pair;

import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec.AbsScaleDataIntegrityCodec;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec.CasScaleDataIntegrityCodecImpl;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec.DahuaScaleDataIntegrityCodecImpl;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec.EntoamDataIntegrityCodecImpl;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec.QihuaScaleDataIntegrityCodecImpl;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec.RongtaDataIntegrityCodecImpl;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec.TelrinixScaleDataIntegrityCodecImpl;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.codec.WintecDataIntegrityCodecImpl;
import com.fenvetix.cashier.hardware.channel.devices.electronicscale.weighting.impl.usbserial.SerialElectronicScale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The frame rules of the scale codecs and of parseScale. */
@RunWith(RobolectricTestRunner.class)
public class ScaleFrameRulesTest {

    static byte[] b(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static String s(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void startEndCodecsKeepOneFrameFromStartToEnd() {
        Object[][] codecs = {
                {new TelrinixScaleDataIntegrityCodecImpl(), "\u0001", "\u0004"},
                {new RongtaDataIntegrityCodecImpl(), "\u0002", "\r"},
                {new EntoamDataIntegrityCodecImpl(), "W", "\n"},
                {new WintecDataIntegrityCodecImpl(), "W", "\n"},
                {new QihuaScaleDataIntegrityCodecImpl(), "=", "\n"},
        };
        for (Object[] row : codecs) {
            AbsScaleDataIntegrityCodec codec = (AbsScaleDataIntegrityCodec) row[0];
            String start = (String) row[1], end = (String) row[2], name = codec.getClass().getSimpleName();
            assertFalse(name, codec.onReceivedData(null));
            // bytes before the start byte are dropped; a frame may come in pieces; the rest of its last chunk is dropped
            assertFalse(name, codec.onReceivedData(b("xx" + start + "1" + start)));
            assertTrue(name, codec.onReceivedData(b("2" + end + start + "3" + end)));
            assertEquals(name, start + "1" + start + "2" + end, s(codec.toBytes()));
            assertFalse(name, codec.onReceivedData(b("4" + end)));
            assertEquals(name, "", s(codec.toBytes()));
        }
    }

    @Test
    public void casFramesEndAt22Bytes() {
        CasScaleDataIntegrityCodecImpl cas = new CasScaleDataIntegrityCodecImpl();
        String frame = "ST,+001.234KG,  , ,S,\r";
        assertEquals(22, frame.length());
        // a CR at another length clears what came before it
        assertFalse(cas.onReceivedData(b("short\r" + frame.substring(0, 10))));
        assertTrue(cas.onReceivedData(b(frame.substring(10) + "tail")));
        assertEquals(frame, s(cas.toBytes()));
        assertFalse(cas.onReceivedData(b("ST,+001.234KG, , ,S,\r")));
        assertFalse(cas.onReceivedData(null));
    }

    @Test
    public void dahuaFramesEndAtCarriageReturn() {
        DahuaScaleDataIntegrityCodecImpl dahua = new DahuaScaleDataIntegrityCodecImpl();
        assertFalse(dahua.onReceivedData(b("14")));
        assertTrue(dahua.onReceivedData(b("8\r9")));
        assertEquals("148\r", s(dahua.toBytes()));
        assertFalse(dahua.onReceivedData(null));
    }

    @Test
    public void parseScaleReadsEachTextForm() {
        SerialElectronicScale scale = new SerialElectronicScale("x", (weight, stable) -> { });
        Object[][] texts = {
                {"ST,-003.780KG,     , ,S,", -3780, true},
                {"ST,+001.009KG, , ,U,", 1009, false},
                {"U  0.148kg", 148, false},
                {"S  0.251kg", 251, true},
                {"S-0.148kg", -148, true},
                {"120 A B", 120, false},
                {"1234", 1234, false},
                {"  00150  ", 150, false},
                {"-12", null, null},
                {"abc", null, null},
                {"W 1.500kg", null, null},
                {"=0123.4", null, null},
        };
        for (Object[] row : texts) {
            Pair<Integer, Boolean> parsed = scale.parseScale(b((String) row[0]));
            assertEquals((String) row[0], row[1] == null ? null : Pair.create(row[1], row[2]), parsed);
        }
        assertEquals("0AFF", scale.bytesToHexString(new byte[]{0x0A, (byte) 0xFF}));
    }
}
