/*
 * Checks that the shared clock keeps a server offset and adds it to the local time.
 */
package app.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServerClockTest {
    @Test
    public void keepsTheServerOffset() {
        ServerClock clock = ServerClock.getInstance();
        clock.setServerTime(System.currentTimeMillis() + 60000);
        long diff = clock.getTime() - System.currentTimeMillis();
        // The 1000 ms tolerance covers the time between the calls.
        assertTrue(String.valueOf(diff), Math.abs(diff - 60000) < 1000);
        String text = clock.getTimeText();
        assertTrue(Math.abs(Long.parseLong(text) - clock.getTime()) < 1000);
        // The clock is a singleton, so the offset is put back to zero for later tests.
        clock.setServerTime(System.currentTimeMillis());
    }
}
