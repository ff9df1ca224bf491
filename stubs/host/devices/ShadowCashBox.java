// Stand-in for the Meituan cash box JNI library: a Robolectric shadow of com.sankuai.mtcashboxsdk.CashBox's native open
// (use with instrumentedPackages = "com.sankuai.mtcashboxsdk").
package host.devices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "com.sankuai.mtcashboxsdk.CashBox", isInAndroidSdk = false)
public class ShadowCashBox {
    /** Native opens so far. */
    public static volatile int nativeOpens;

    @Implementation
    protected static void __staticInitializer__() {
        // the native library "CashBoxJNI" is not loaded
    }

    @Implementation
    protected static int openCashBoxNative() {
        nativeOpens++;
        return 0;
    }

    @Resetter
    public static void reset() {
        nativeOpens = 0;
    }
}
