/*
 * Robolectric tests of DeviceIdentifier.getUtdid and the flutter_scaffold getSerial call. The id
 * is cached in a file under the code cache directory, and FeatureFlags.mask, set by reflection,
 * chooses which hardware sources may supply the id. Each test restores mask to 7 afterwards.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.fenvetix.cashier.pda.MainActivity;

import host.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentifierTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File cache;

    @Before
    public void setUp() {
        // The file that DeviceIdentifier reads and writes the cached id through.
        cache = new File(context.getCodeCacheDir(), "acmepay/utdid");
    }

    @After
    public void tearDown() {
        // mask is a static field, so it is put back to 7 to keep one test's flags from affecting
        // the next.
        ReflectionHelpers.setStaticField(FeatureFlags.class, "mask", 7);
    }

    private String cached() throws Exception {
        return new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8);
    }

    private void cache(String id) throws Exception {
        cache.getParentFile().mkdirs();
        Files.write(cache.toPath(), id.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void serialChannelAnswersTheCachedId() throws Exception {
        cache("ABCDEF123");
        // The id cached above reaches Dart unchanged through the flutter_scaffold channel's
        // getSerial method.
        Object serial = Launcher.call(Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine(),
                "flutter_scaffold", "getSerial", null);
        assertEquals("ABCDEF123", serial);
    }

    @Test
    public void withoutHardwareIdsANewIdIsMadeAndKept() throws Exception {
        // mask 0 turns off every hardware source, so getUtdid has to make and cache a new id.
        ReflectionHelpers.setStaticField(FeatureFlags.class, "mask", 0);
        String id = DeviceIdentifier.getUtdid(context);
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, cached());
        // The second call returns the cached id instead of making another.
        assertEquals(id, DeviceIdentifier.getUtdid(context));

        cache("abc"); // too short: dropped and replaced
        String replaced = DeviceIdentifier.getUtdid(context);
        assertNotEquals("abc", replaced);
        assertEquals(replaced, cached());
    }

    @Test
    public void hardwareIdsFollowTheirFlags() {
        // Both hardware sources are given values, so the mask alone decides which one is returned.
        ShadowSystemProperties.override("gsm.sn1", "SN0001");
        Settings.System.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        ReflectionHelpers.setStaticField(FeatureFlags.class, "mask", 1);
        // With mask 1, the gsm.sn1 serial is chosen.
        assertEquals("SN0001", DeviceIdentifier.getUtdid(context));
        ReflectionHelpers.setStaticField(FeatureFlags.class, "mask", 6);
        // With mask 6, the ANDROID_ID value is chosen instead.
        assertEquals("android-id-1", DeviceIdentifier.getUtdid(context));
    }
}
