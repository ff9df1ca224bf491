/*
 * Starts a fling on a DefaultScroller through ScrollerProxy, checks that the first
 * computeScrollOffset reports motion while the scroller is unfinished, then that
 * forceFinished(true) ends the fling.
 */
package scroller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultScrollerTest {
    @Test
    public void flingRunsUntilForcedToFinish() {
        ScrollerProxy sc = new DefaultScroller(RuntimeEnvironment.getApplication());
        sc.fling(0, 0, 2000, 0, 0, 1000, 0, 0, 0, 0);
        assertTrue(sc.computeScrollOffset());
        assertFalse(sc.isFinished());
        sc.forceFinished(true);
        assertTrue(sc.isFinished());
    }
}
