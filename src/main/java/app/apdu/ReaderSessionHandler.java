/*
 * Passes each APDU to the Telpo reader service and returns its answer, so card handlers can read
 * cards through that reader.
 */
package app.apdu;

import app.nfc.TelpoNfcReader;

/** APDU channel through the Telpo reader service. */
public class ReaderSessionHandler implements ApduChannel {
    private final TelpoNfcReader reader;

    public ReaderSessionHandler(TelpoNfcReader reader) {
        this.reader = reader;
    }

    @Override
    public byte[] transceive(byte[] command) {
        return reader.transceiveApdu(command);
    }
}
