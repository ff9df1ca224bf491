package app.card;

import android.content.Intent;

import app.apdu.ApduChannel;

import com.lklbox.hardware.device.nfc.hardware_device_nfc.pigeon.NfcGenerated;

/** Turns a card (its intent, or an APDU channel to it) into the API response. */
public interface CardHandler {
    NfcGenerated.NfcResponse readFromIntent(Intent intent);

    NfcGenerated.NfcResponse readCard(ApduChannel channel);
}
