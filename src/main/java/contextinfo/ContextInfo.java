package contextinfo;

import android.content.Context;

import java.util.UUID;

/**
 * Makes a new device id when no hardware id can be read: 32 hex characters, which
 * DeviceIdentifier caches so that the same id comes back afterwards.
 */
public final class ContextInfo {

    private ContextInfo() {
    }

    public static String newDeviceId(Context context) {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
