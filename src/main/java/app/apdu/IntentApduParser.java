package app.apdu;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;

import java.io.IOException;

/** APDU channel to the IsoDep tag carried by an NFC intent; connects on creation. */
public class IntentApduParser implements ApduChannel {
    private final IsoDep isoDep;

    public IntentApduParser(Intent intent) throws IOException {
        // No tag or no IsoDep throws here; the caller catches.
        isoDep = IsoDep.get(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
        isoDep.connect();
    }

    public void setTimeout(int ms) {
        isoDep.setTimeout(ms);
    }

    @Override
    public byte[] transceive(byte[] command) throws IOException {
        return isoDep.transceive(command);
    }

    public void close() throws IOException {
        isoDep.close();
    }
}
