package lanlafen;

import android.app.Activity;
import android.content.Intent;

import app.nfc.ForegroundNfcReader;
import app.nfc.NfcReaderBase;
import app.nfc.TelpoNfcReader;

import com.lklbox.hardware.device.nfc.hardware_device_nfc.pigeon.NfcGenerated;

import io.flutter.plugin.common.BinaryMessenger;

/** One open NFC reader serving NfcApi on the messenger; LanlaFen hands it the activity's lifecycle and intents. */
public class NfcSession {
    /** Read budget in ms; the Telpo reader takes its binding time out of it. */
    private static final int TIMEOUT = 30000;

    private final BinaryMessenger messenger;
    private final NfcReaderBase reader;

    public NfcSession(BinaryMessenger messenger, NfcReaderBase reader) {
        this.messenger = messenger;
        this.reader = reader;
        NfcGenerated.NfcApi.setUp(messenger, reader);
    }

    /** The Telpo reader when its service is there, else the foreground-dispatch reader when NFC is on, else null. */
    public static NfcReaderBase createReader(Activity activity) {
        if (activity == null) {
            return null;
        }
        NfcReaderBase telpo = new TelpoNfcReader(activity, TIMEOUT);
        if (telpo.isAvailable()) {
            return telpo;
        }
        NfcReaderBase foreground = new ForegroundNfcReader(activity, TIMEOUT);
        return foreground.isAvailable() ? foreground : null;
    }

    public void close() {
        NfcGenerated.NfcApi.setUp(messenger, null);
        reader.close();
    }

    public void resume() {
        reader.enableDispatch();
    }

    public void pause() {
        reader.stopListening();
    }

    public boolean handleIntent(Intent intent) {
        return reader.handleIntent(intent);
    }
}
