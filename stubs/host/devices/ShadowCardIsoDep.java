// Stand-in for an ISO-DEP card held to the NFC antenna: records each APDU and answers the scripted reply.
package host.devices;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Needs {@code @Config(shadows = ShadowCardIsoDep.class)}; reply null makes transceive fail (card taken away). */
@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {
    public static final List<byte[]> commands = new CopyOnWriteArrayList<>();
    public static volatile byte[] reply;

    @Implementation
    @Override
    protected byte[] transceive(byte[] command) throws IOException {
        commands.add(command);
        if (reply == null) {
            throw new IOException("Tag was lost.");
        }
        return reply;
    }
}
