/*
 * Drives the LanlaFen plugin through a Robolectric-started MainActivity in two ways: plain calls
 * on the "hardware_device_nfc" channel go through Launcher.call, and NfcApi messages are sent from
 * the engine's Dart side and awaited by nfcApi. Tests script the shared ReaderAIDL.INSTANCE
 * through its cardPresent, cardReply and bindOk fields, then read its closes, polls and commands;
 * ShadowCardIsoDep supplies the tag's reply and records the commands sent to the tag. Some tests
 * set up a reader themselves with a short timeout. Each NfcApi reply checked here is [code, value,
 * message].
 */
package lanlafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import app.nfc.ForegroundNfcReader;
import app.nfc.NfcReaderBase;
import app.nfc.TelpoNfcReader;
import app.util.HexCodec;

import com.fenvetix.cashier.pda.MainActivity;
import com.lklbox.hardware.device.nfc.hardware_device_nfc.pigeon.NfcGenerated;
import com.reader.service.ReaderAIDL;

import host.Devices;
import host.Launcher;
import host.devices.ShadowCardIsoDep;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The hardware_device_nfc channel and NfcApi played from the Dart side of a started MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class LanlaFenTest {
    /**
     * Each pigeon channel name is this prefix plus the method, e.g. API + "getIcIdCardNumber".
     */
    private static final String API = "dev.flutter.pigeon.hardware_device_nfc.NfcApi.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ReaderAIDL telpo;
    private ActivityController<MainActivity> controller;
    private FlutterEngine engine;

    @Before
    public void setUp() {
        // ShadowCardIsoDep.commands is static, so it is cleared before every test; otherwise
        // commands.get(0) could hold a command from an earlier test.
        Devices.installAll(app);
        telpo = ReaderAIDL.INSTANCE;
        ShadowCardIsoDep.commands.clear();
    }

    private void start() {
        // setup() runs the whole create-start-resume sequence, so the engine read next belongs to
        // a resumed activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        engine = controller.get().getFlutterEngine();
    }

    private Object call(String method) {
        // Sends no arguments; an unknown method returns the Launcher.NOT_IMPLEMENTED instance.
        return Launcher.call(engine, "hardware_device_nfc", method, null);
    }

    /** A phone with NFC on and no Telpo reader service. */
    private NfcAdapter foregroundDevice() {
        // Removes the reader service so only the platform adapter is left to read tags.
        Devices.uninstall(app, ReaderAIDL.PACKAGE, ReaderAIDL.ACTION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    private static Intent tagIntent(byte[] id) {
        Tag tag = Tag.createMockTag(id, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 1);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** Sends an NfcApi call; once foreground dispatch is on, runs {@code onDispatch} (a tag arriving, a cancel). */
    private List<?> nfcApi(String method, Runnable onDispatch, Object... args) throws InterruptedException {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        if (adapter != null) { // wait for this call's own dispatch, not an earlier one
            // The activity's resume already enables dispatch, which would make onDispatch fire
            // before the read under test waits for a tag.
            ReflectionHelpers.setField(shadowOf(adapter), "enabledActivity", null);
        }
        LinkedBlockingQueue<Object> replies = new LinkedBlockingQueue<>();
        // Sending from the Dart side reaches whatever NfcApi handler is set up on the executor, as
        // if Dart had made the call.
        new BasicMessageChannel<>(engine.getDartExecutor().getDartSide(), API + method, Launcher.PLAIN)
                .send(Arrays.asList(args), r -> replies.add(r == null ? "null" : r));
        // 2000 rounds of 10 ms each give at most 20 s of looper time, less than a 30000 ms budget,
        // so a read that only ends on its timeout fails here with "no reply".
        for (int i = 0; i < 2000; i++) {
            // Advancing the paused main looper lets posted work and reader timeouts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (onDispatch != null && adapter != null && shadowOf(adapter).getEnabledActivity() != null) {
                onDispatch.run();
                // Cleared so the tag or the cancel is delivered only once.
                onDispatch = null;
            }
            Object reply = replies.poll(5, TimeUnit.MILLISECONDS);
            // The reply is a list whose first element is the result, e.g. [[0, "A1B2", "成功"]]
            // gives [0, "A1B2", "成功"]; a null first element gives null.
            if (reply != null) return reply instanceof List ? (List<?>) ((List<?>) reply).get(0) : null;
        }
        throw new AssertionError("no reply to " + method);
    }

    @Test
    public void supportSettingsAndUnknownMethod() {
        // Only create() runs here, so the plugin can be checked before the activity is started.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        engine = controller.get().getFlutterEngine();
        assertTrue(engine.getPlugins().has(LanlaFen.class));
        assertEquals(false, call("nfcSupport")); // no activity known yet
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        // After start and resume with both NFC features on, nfcSupport turns true.
        controller.start().resume();
        assertEquals(true, call("nfcSupport"));
        assertEquals(true, call("openNfcSetting"));
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
        assertSame(Launcher.NOT_IMPLEMENTED, call("foo"));
    }

    @Test
    public void noReaderOpensNothing() throws Exception {
        // Without the reader service and without the NFC feature, enable and open report false,
        // while close still reports true.
        Devices.uninstall(app, ReaderAIDL.PACKAGE, ReaderAIDL.ACTION);
        start();
        assertEquals(false, call("nfcEnable"));
        assertEquals(false, call("open"));
        assertEquals(true, call("close"));
        assertEquals(null, nfcApi("getIcIdCardNumber", null, "x"));
        // a foreground read with no adapter fails at once, not after its 30 s budget
        NfcGenerated.NfcApi.setUp(engine.getDartExecutor(), new ForegroundNfcReader(controller.get(), 30000));
        // Replaces the handler; the failure comes back within the loop's 20 s.
        assertEquals(Arrays.asList(-1L, null, "未识别的刷卡机器！"), nfcApi("getECnyHardWalletPayCode", null, 1L, "00", "c"));
    }

    @Test
    public void telpoReaderReadsThePayCode() throws Exception {
        start();
        assertEquals(true, call("nfcEnable"));
        assertEquals(1, telpo.closes); // the probe reader is closed at once
        assertEquals(true, call("open"));
        // "1234569000" is returned as "123456": the trailing 90 00 status bytes are dropped.
        telpo.cardPresent = true;
        telpo.cardReply = "1234569000";
        assertEquals(Arrays.asList(0L, "123456", "成功"), nfcApi("getECnyHardWalletPayCode", null, 7L, "00b2010c00", "c"));
        // The lowercase hex argument reaches the card as the same bytes, shown here in uppercase
        // by HexCodec.
        assertEquals("00B2010C00", HexCodec.toHex(telpo.commands.get(0)));
        assertEquals(2, telpo.closes);
        assertEquals(Arrays.asList(-1L, null, "暂不支持id获取"), nfcApi("getIcIdCardNumber", null, "x"));
        // With bindOk false the read fails with the unrecognised-reader message.
        telpo.bindOk = false;
        assertEquals(Arrays.asList(-1L, null, "未识别的刷卡机器！"), nfcApi("getECnyHardWalletPayCode", null, 7L, "00", "c"));
        assertEquals(1, telpo.polls);
        assertEquals(true, call("close"));
        // After close, the call's result is null.
        assertEquals(null, nfcApi("getECnyHardWalletPayCode", null, 7L, "00", "c"));
    }

    @Test
    public void telpoPollsInSlicesUntilItsTimeout() throws Exception {
        start();
        // A 2400 ms timeout; with no card the read fails after telpo.polls reaches 2.
        TelpoNfcReader reader = new TelpoNfcReader(controller.get(), 2400);
        assertTrue(reader.isAvailable());
        NfcGenerated.NfcApi.setUp(engine.getDartExecutor(), reader);
        assertEquals(Arrays.asList(-1L, null, "未识别的刷卡机器！"), nfcApi("getECnyHardWalletPayCode", null, 7L, "00", "c"));
        assertEquals(2, telpo.polls);
        telpo.cardReply = "9000";
        // transceiveApdu returns the reply hex as bytes: "9000" gives {0x90, 0x00}, "" gives an
        // empty array.
        assertArrayEquals(new byte[]{(byte) 0x90, 0}, reader.transceiveApdu(new byte[]{0}));
        telpo.cardReply = "";
        assertArrayEquals(new byte[0], reader.transceiveApdu(new byte[]{0}));
    }

    @Test
    public void telpoReadsAgainAfterACancelledRead() throws Exception {
        start();
        TelpoNfcReader reader = new TelpoNfcReader(controller.get(), 30000);
        assertTrue(reader.isAvailable());
        NfcGenerated.NfcApi.setUp(engine.getDartExecutor(), reader);
        // Cancels from another thread 500 ms of real time into the read, which then fails with -1.
        Executors.newSingleThreadScheduledExecutor().schedule(reader::cancelRead, 500, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList(-1L, null, "未识别的刷卡机器！"), nfcApi("getECnyHardWalletPayCode", null, 7L, "00", "c"));
        // A new read after the cancel succeeds, so the cancel leaves the reader usable.
        telpo.cardPresent = true;
        telpo.cardReply = "A19000";
        assertEquals(Arrays.asList(0L, "A1", "成功"), nfcApi("getECnyHardWalletPayCode", null, 7L, "00", "c"));
    }

    @Test
    public void foregroundReaderReadsPayCodeAndCardIdFromTheTag() throws Exception {
        // The NFC feature and adapter must be on before start(), so the activity starts with them.
        NfcAdapter adapter = foregroundDevice();
        start();
        assertEquals(true, call("open"));
        controller.pause(); // lifecycle reaches the session: pause stops dispatch, resume turns it on
        assertSame(controller.get(), shadowOf(adapter).getDisabledActivity());
        controller.resume();
        assertSame(controller.get(), shadowOf(adapter).getEnabledActivity());
        // The tag answers "A1B29000", which reads as "A1B2".
        ShadowCardIsoDep.reply = HexCodec.fromHex("A1B29000");
        assertEquals(Arrays.asList(0L, "A1B2", "成功"), nfcApi("getECnyHardWalletPayCode",
                () -> controller.newIntent(tagIntent(new byte[]{1})), 7L, "00B2010C00", "c"));
        assertEquals("00B2010C00", HexCodec.toHex(ShadowCardIsoDep.commands.get(0)));
        // The card id is the tag id in hex: {0x04, 0xA1} gives "04A1".
        assertEquals(Arrays.asList(0L, "04A1", "成功"), nfcApi("getIcIdCardNumber",
                () -> controller.newIntent(tagIntent(new byte[]{0x04, (byte) 0xA1})), "x"));
    }

    @Test
    public void foregroundReadTimesOutOrIsCancelled() throws Exception {
        foregroundDevice();
        start();
        // A 2000 ms timeout, well inside the loop's 20 s.
        NfcReaderBase reader = new ForegroundNfcReader(controller.get(), 2000);
        assertFalse(reader.handleIntent(tagIntent(new byte[]{1}))); // no read running
        NfcGenerated.NfcApi.setUp(engine.getDartExecutor(), reader);
        // No tag is delivered, so the read ends on its timeout.
        assertEquals(Arrays.asList(-1L, null, "数据获取超时！"), nfcApi("getECnyHardWalletPayCode", null, 7L, "00", "c"));
        // cancelRead runs once dispatch is on and yields code -2.
        assertEquals(Arrays.asList(-2L, null, "取消读取！"), nfcApi("getECnyHardWalletPayCode", reader::cancelRead, 7L, "00", "c"));
    }
}
