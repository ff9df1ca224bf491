// Stand-in for the Telrinix scale SDK's JNI library: a Robolectric shadow of com.telrinix.aclassdk.TelrinixSDK's natives
// (use with instrumentedPackages = "com.telrinix.aclassdk"). Scales sit at IPv4 addresses a test registers.
package host.devices;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.DeviceChannel;

@Implements(className = "com.telrinix.aclassdk.TelrinixSDK", isInAndroidSdk = false)
public class ShadowTelrinixSDK {
    /** A scale on the network: its reported status/type and the data last written to it. */
    public static class Scale {
        public final int status;
        public final int type;
        public volatile byte[] data = new byte[0];

        Scale(int status, int type) {
            this.status = status;
            this.type = type;
        }
    }

    public static final Map<String, Scale> scales = new ConcurrentHashMap<>();
    /** Every execTaskA call: {address, tasktype, intparam1, intparam2, intparam3, strparam1, outstringLen}. */
    public static final List<Object[]> tasks = new CopyOnWriteArrayList<>();
    public static volatile int initializes;
    public static volatile int finalizes;
    /** Final code reported after a task (0 = done). */
    public static volatile int finalCode;

    @RealObject
    private Object real;

    public static Scale addScale(String ipv4, int status, int type) {
        Scale scale = new Scale(status, type);
        scales.put(ipv4, scale);
        return scale;
    }

    @Resetter
    public static void reset() {
        scales.clear();
        tasks.clear();
        initializes = 0;
        finalizes = 0;
        finalCode = 0;
    }

    /**
     * Reads dst as a big-endian IPv4 address, so 0xC0A80001 gives 192.168.0.1.
     */
    static String address(int dst) {
        return ((dst >>> 24) & 255) + "." + ((dst >>> 16) & 255) + "." + ((dst >>> 8) & 255) + "." + (dst & 255);
    }

    @Implementation
    protected static void __staticInitializer__() {
        // the native library "aclasandroidsdk" is not loaded
    }

    @Implementation
    protected void TelrinixSDK_Initialize() {
        initializes++;
    }

    @Implementation
    protected void TelrinixSDK_Finalize() {
        finalizes++;
    }

    @Implementation
    protected int getDevicesInfo(int dst, int intparam1, int intparam2,
                                 @ClassName("com.telrinix.aclassdk.TASSDKDeviceInfo") Object out) {
        Scale scale = scales.get(address(dst));
        if (scale == null) return 0;
        ReflectionHelpers.setField(out, "status", scale.status);
        ReflectionHelpers.setField(out, "type", scale.type);
        return 1;
    }

    @Implementation
    protected long execTaskA(int dst, int tasktype, int intparam1, int intparam2, int intparam3,
                             String strparam1, int outstringLen) {
        final String addr = address(dst);
        tasks.add(new Object[]{addr, tasktype, intparam1, intparam2, intparam3, strparam1, outstringLen});
        final Object channel = ReflectionHelpers.getField(real, "channel");
        final Scale scale = scales.get(addr);
        // An unregistered address always ends with code 2 and skips the file step. A registered
        // one ends with finalCode.
        final int code = scale == null ? 2 : finalCode;
        new Thread(() -> {
            if (code == 0) {
                try {
                    File file = new File(strparam1);
                    // Only intparam2 0 (file to scale) and 1 (scale to file) move data; other
                    // values just report.
                    if (intparam2 == 0) scale.data = Files.readAllBytes(file.toPath());
                    else if (intparam2 == 1) Files.write(file.toPath(), scale.data);
                } catch (IOException e) {
                    report(channel, 2, e.toString());
                    return;
                }
            }
            // Progress code 1 comes first, then the final code, both on the task thread after
            // execTaskA has returned 0.
            report(channel, 1, "");
            report(channel, code, "");
        }, "telrinix-task").start();
        return 0;
    }

    private static void report(Object channel, int code, String detail) {
        if (channel != null) ((DeviceChannel) channel).onProgress(code, code == 1 ? 0 : 1, 1, detail);
    }
}
