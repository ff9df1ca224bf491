package app.apdu;

import java.io.IOException;

/** One APDU exchange with a card, whichever reader carries it. */
public interface ApduChannel {
    byte[] transceive(byte[] command) throws IOException;
}
