package app.card;

import android.content.Intent;

import app.apdu.ApduChannel;
import app.nfc.NfcReaderBase;
import app.util.HexCodec;

import com.lklbox.hardware.device.nfc.hardware_device_nfc.pigeon.NfcGenerated;

import java.util.Arrays;

/**
 * Reads the e-CNY hard wallet's pay code: sends the read command (an APDU in hex) and answers the
 * data before the status word when the card answers 90 00.
 */
public class CardReadCommand implements CardHandler {
    /** The reader's device number; not sent to the card. */
    private final Long number;
    private final String code;

    public CardReadCommand(Long number, String code) {
        this.number = number;
        this.code = code;
    }

    @Override
    public NfcGenerated.NfcResponse readFromIntent(Intent intent) {
        return NfcReaderBase.buildResult(-1, null, "未识别的刷卡机器！");
    }

    @Override
    public NfcGenerated.NfcResponse readCard(ApduChannel channel) {
        byte[] answer;
        try {
            answer = channel.transceive(HexCodec.fromHex(code));
        } catch (Exception e) {
            return NfcReaderBase.buildResult(-1, null, "未识别的刷卡机器！");
        }
        int n = answer.length;
        if (n >= 2 && answer[n - 2] == (byte) 0x90 && answer[n - 1] == 0) {
            return NfcReaderBase.buildResult(0, HexCodec.toHex(Arrays.copyOf(answer, n - 2)), "成功");
        }
        return NfcReaderBase.buildResult(-1, null, "SW=" + HexCodec.toHex(Arrays.copyOfRange(answer, Math.max(0, n - 2), n)));
    }
}
