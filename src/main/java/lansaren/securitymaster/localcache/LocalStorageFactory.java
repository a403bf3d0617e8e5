package lansaren.securitymaster.localcache;

import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.securitymaster.localcache.throttling.CacheThrottling;
import lansaren.securitymaster.localcache.throttling.ConsecutiveFailureCacheThrottling;
import lansaren.securitymaster.localcache.throttling.NoChacheThrottling;
import lansaren.securitymaster.utils.smserv.SMInfoSource;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class LocalStorageFactory {

    public static final int FLUSH_INTERVAL = 60; //seconds
    public static final String DEFAULT_CACHE_PATH = "security_cache";
    public static final int DEFAULT_THROTTLING_FAILURE_COUNT = 3;
    @Duration
    public static final long DEFAULT_THROTTLING_TIME_WINDOW = TimeUnit.SECONDS.toMillis(60);

    private static AtomicInteger threadFactoryCounter = new AtomicInteger(0);

    private LocalStorageFactory() {
    }

    /**
     * Wraps providedSMInfoSource with in-memory cache. Caching is non-persistent
     *   (cache lifespan is tied to producing SMInfoSource).
     *
     * @param delegate SMInfoSource to delegate requests that cannot be resolved locally
     * @return caching SMInfoSource delegating to provided delegate
     */
    public static SMInfoSource createInMemoryCachingStorage(SMInfoSource delegate) {
        return new CachingSMInfoSourceWrapper(delegate, selectCacheThrottling());
    }

    /**
     * Wraps providedSMInfoSource with caching layer persisting to provided storagePath.
     * Flushes content of cache to storage every {@value FLUSH_INTERVAL} seconds. Performs
     *    block flush on SMInfoSource.close() (and on JVM shutdown).
     *
     * @param storagePath       Path to store cache
     * @param cacheThrottling   cache throttling policy
     * @param threadFactory     thread factory for flush thread
     *
     * @throws RuntimeException in case of I/O errors during cache I/O
     * @return caching SMInfoSource delegating to provided delegate
     */
    public static SMInfoSource createPersistentCachingStorage(SMInfoSource delegate, Path storagePath, CacheThrottling cacheThrottling, ThreadFactory threadFactory) {
        // The latch is both the stop signal and the flush timer. await returns as soon as close
        // counts it down, so the flusher wakes at once instead of sleeping out the rest of the 60
        // seconds.
        CountDownLatch stopLatch = new CountDownLatch(1);
        SMPersistentFileStorage fileStorage = new SMPersistentFileStorage(storagePath);
        CachingSMInfoSourceWrapper cachingSourceWrapper = new CachingSMInfoSourceWrapper(delegate, cacheThrottling);
        // The cache is filled from disk before the flusher thread exists, so no periodic flush
        // runs while loading.
        cachingSourceWrapper.getCache().loadFromStorage(fileStorage);

        Runnable flushTask = () -> cachingSourceWrapper.getCache().flushDirty(fileStorage);
        Runnable periodicFlushRunnable = () -> {
            try {
                // Every wait, whether it timed out or was cut short, is followed by one flush. The
                // loop ends only once the latch is at zero, so one more flush runs after close is
                // signalled.
                do {
                    stopLatch.await(FLUSH_INTERVAL, TimeUnit.SECONDS);
                    flushTask.run();
                } while (stopLatch.getCount() > 0);
            } catch (InterruptedException ignored) {

            }
        };
        // A null factory falls back to a plain Thread. The name and daemon flag below are set in
        // either case, overriding whatever the factory chose.
        Thread flusherThread = threadFactory != null
                ? threadFactory.newThread(periodicFlushRunnable)
                : new Thread(periodicFlushRunnable);
        flusherThread.setName("LocalSMStorage Flusher Thread " + threadFactoryCounter.incrementAndGet());
        // As a daemon the flusher never keeps the JVM alive. The last flush at exit comes from
        // close or the shutdown hook.
        flusherThread.setDaemon(true);
        flusherThread.start();

        //setup shutdown hooks
        AtomicReference<Thread> hookThreadRef = new AtomicReference<>();
        // The same task serves close() and JVM shutdown. removeShutdownHook throws
        // IllegalStateException once shutdown has begun, including when this runs as the hook
        // itself. That exception is ignored so the final flush still happens.
        Runnable onCloseTask = () -> {
            try {
                Thread thread = hookThreadRef.get();
                if (thread != null) {
                    Runtime.getRuntime().removeShutdownHook(thread);
                }
            } catch (IllegalStateException ignored) {
            }
            stopLatch.countDown();
            flushTask.run();
        };
        cachingSourceWrapper.setOnCloseCallback(onCloseTask);

        Thread shutdownHookThread = new Thread(onCloseTask);
        shutdownHookThread.setName("LocalSMStorage ShutdownHook thread");
        // The close task is built before the hook thread exists and finds it through this
        // reference. Until it is set, close skips hook removal.
        hookThreadRef.set(shutdownHookThread);
        Runtime.getRuntime().addShutdownHook(shutdownHookThread);

        return cachingSourceWrapper;
    }

    /**
     * Creates local Security Master storage with data loaded from provided storagePath.
     *
     * @param storagePath       Path to storage to load from
     * @return local SMInfoSource backed by loaded data
     */
    public static SMInfoSource createOfflineStorage(Path storagePath) {
        SMPersistentFileStorage fileStorage = new SMPersistentFileStorage(storagePath);
        LocalSMStorage localSMStorage = new LocalSMStorage();
        localSMStorage.loadFromStorage(fileStorage);
        return localSMStorage;
    }

    public static Path selectCachePath() {
        String configuredPath = System.getProperty("lansaren.securitymaster.cache.path", null);
        if (configuredPath != null)
            return Paths.get(configuredPath);
        return Paths.get(DEFAULT_CACHE_PATH);
    }

    public static CacheThrottling selectCacheThrottling() {
        String throttlingMode = System.getProperty("lansaren.securitymaster.cache.throttling.mode", "consecutive_failure");
        switch (throttlingMode) {
            case "disable_throttling":
                return new NoChacheThrottling();
            case "consecutive_failure":
            default:
                // Any mode other than disable_throttling uses consecutive failure. A non-numeric
                // count or window property throws NumberFormatException. The window is in
                // milliseconds (default 60000).
                int failureCount = Integer.parseInt(System.getProperty("lansaren.securitymaster.cache.throttling.failure.count", DEFAULT_THROTTLING_FAILURE_COUNT + ""));
                long timeWindow = Long.parseLong(System.getProperty("lansaren.securitymaster.cache.throttling.time.window", DEFAULT_THROTTLING_TIME_WINDOW + ""));
                return new ConsecutiveFailureCacheThrottling(failureCount, timeWindow, SystemEpochClock.INSTANCE);
        }
    }
}
