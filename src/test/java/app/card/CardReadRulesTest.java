/*
 * Tests how CardReadCommand.readCard turns an APDU exchange into an NfcResponse. A reply whose
 * trailing status word is not 9000 and an exchange that throws IOException both give code -1 with
 * null details.
 */
package app.card;

import static org.junit.Assert.*;

import com.lklbox.hardware.device.nfc.hardware_device_nfc.pigeon.NfcGenerated;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** The pay-code APDU rule (status word, card errors). */
public class CardReadRulesTest {
    private static List<Object> fields(NfcGenerated.NfcResponse r) {
        return Arrays.asList(r.getCode(), r.getDetails(), r.getMessage());
    }

    @Test
    public void statusWordOtherThan9000OrAFailedExchangeIsAnError() {
        CardReadCommand command = new CardReadCommand(1L, "00B2010C00");
        // The last two reply bytes, 6A 82, are the status word, and they appear in the message.
        assertEquals(Arrays.asList(-1L, null, "SW=6A82"), fields(command.readCard(c -> new byte[]{0x12, 0x6A, (byte) 0x82})));
        // An IOException from the exchange becomes the fixed reader-not-recognised message.
        assertEquals(Arrays.asList(-1L, null, "未识别的刷卡机器！"), fields(command.readCard(c -> {
            throw new IOException("Tag was lost.");
        })));
    }
}
