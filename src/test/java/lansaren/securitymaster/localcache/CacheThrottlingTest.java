/*
 * Tests how LocalStorageFactory picks a throttling strategy from system properties, and how
 * ConsecutiveFailureCacheThrottling blocks remote calls after a run of errors. The timed tests
 * pass a clock that reads the now field, so time moves only when a test assigns it.
 */
package lansaren.securitymaster.localcache;

import lansaren.securitymaster.localcache.throttling.CacheThrottling;
import lansaren.securitymaster.localcache.throttling.ConsecutiveFailureCacheThrottling;
import lansaren.securitymaster.localcache.throttling.NoChacheThrottling;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CacheThrottlingTest {
    private static final String MODE = "lansaren.securitymaster.cache.throttling.mode";
    private static final String COUNT = "lansaren.securitymaster.cache.throttling.failure.count";

    /**
     * Fake clock value read by the lambda clock given to the throttling; starts at 0.
     */
    private long now = 0;

    @After
    public void clearProperties() {
        // Both properties are global to the JVM, so they are cleared after each test.
        System.clearProperty(MODE);
        System.clearProperty(COUNT);
    }

    @Test
    public void selectedBySystemProperties() {
        // With neither property set, the default strategy is the consecutive-failure one.
        assertTrue(LocalStorageFactory.selectCacheThrottling() instanceof ConsecutiveFailureCacheThrottling);

        // A failure count of 1 means a single reported error already blocks remote calls.
        System.setProperty(COUNT, "1");
        CacheThrottling one = LocalStorageFactory.selectCacheThrottling();
        one.reportError();
        assertFalse(one.shouldCallRemote());

        // disable_throttling selects the no-op strategy, which keeps allowing remote calls after
        // errors.
        System.setProperty(MODE, "disable_throttling");
        CacheThrottling none = LocalStorageFactory.selectCacheThrottling();
        assertTrue(none instanceof NoChacheThrottling);
        none.reportError();
        assertTrue(none.shouldCallRemote());
    }

    @Test
    public void blocksAfterLimitForTheWindow() {
        // Limit of 3 errors and a window of 1000 clock units; the clock stays at 0 until the test
        // moves it.
        ConsecutiveFailureCacheThrottling throttling = new ConsecutiveFailureCacheThrottling(3, 1000, () -> now);
        throttling.reportError();
        throttling.reportError();
        assertTrue(throttling.shouldCallRemote());
        throttling.reportError();
        // The third error reaches the limit at time 0, so calls stay blocked until 0 + 1000.
        assertFalse(throttling.shouldCallRemote());
        now = 999;
        assertFalse(throttling.shouldCallRemote());
        // At exactly 1000 the window has passed; 999 was one unit short.
        now = 1000;
        assertTrue(throttling.shouldCallRemote());
        // the counter restarted with the window: one error does not block again
        throttling.reportError();
        assertTrue(throttling.shouldCallRemote());
    }

    @Test
    public void successClearsErrorsAndBlock() {
        // With a limit of 2, a success between errors resets the count, so error, success, error
        // leaves one error and calls are still allowed.
        ConsecutiveFailureCacheThrottling throttling = new ConsecutiveFailureCacheThrottling(2, 1000, () -> now);
        throttling.reportError();
        throttling.reportSuccess();
        throttling.reportError();
        assertTrue(throttling.shouldCallRemote());
        throttling.reportError();
        assertFalse(throttling.shouldCallRemote());
        // A success also lifts an active block without waiting for the window to pass.
        throttling.reportSuccess();
        assertTrue(throttling.shouldCallRemote());
    }
}
