/*
 * Answers an NFC intent with its tag id in hex as the card number; there is no APDU path, so
 * readCard answers -1 for any channel.
 */
package app.card;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import app.apdu.ApduChannel;
import app.nfc.NfcReaderBase;
import app.settings.CardReadSettings;
import app.util.HexCodec;

import com.lklbox.hardware.device.nfc.hardware_device_nfc.pigeon.NfcGenerated;

/** Answers the tag id of an NFC intent as the card number. */
public class IntentCardHandler implements CardHandler {
    private CardReadSettings settings = new CardReadSettings();

    public void setSettings(CardReadSettings settings) {
        this.settings = settings;
    }

    @Override
    public NfcGenerated.NfcResponse readFromIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // An intent without EXTRA_TAG fails with code -1 instead of throwing on the null tag.
        if (tag == null) {
            return NfcReaderBase.buildResult(-1, null, "未识别的刷卡机器！");
        }
        // Example: id bytes 04 A1 0F give "04A10F" with code 0.
        return NfcReaderBase.buildResult(0, HexCodec.toHex(tag.getId()), "成功");
    }

    @Override
    public NfcGenerated.NfcResponse readCard(ApduChannel channel) {
        return NfcReaderBase.buildResult(-1, null, "未识别的刷卡机器！");
    }
}
