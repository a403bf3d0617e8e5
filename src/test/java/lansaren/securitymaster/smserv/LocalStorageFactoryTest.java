/*
 * Tests the in-memory and persistent caches made by LocalStorageFactory over the test server, and
 * the offline storage that reads the persistent cache's files. Each test closes the server midway
 * to show which answers come from the cache.
 */
package lansaren.securitymaster.smserv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import lansaren.securitymaster.localcache.LocalStorageFactory;
import lansaren.securitymaster.localcache.throttling.NoChacheThrottling;
import lansaren.securitymaster.utils.smserv.SMInfoSource;
import lansaren.securitymaster.utils.smserv.SMServerClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

// Tests the caches of LocalStorageFactory over the security-master server stand-in.
public class LocalStorageFactoryTest extends ServerTestBase {
    /**
     * Its value names the subfolder that the persistent cache writes under, as the test-1 folder
     * below shows.
     */
    private static final String VERSION = "lansaren.securitymaster.cache.dev.message.version";
    /**
     * Number of consecutive failures after which remote calls are blocked.
     */
    private static final String FAILURES = "lansaren.securitymaster.cache.throttling.failure.count";

    @After
    public void clearProperties() {
        System.clearProperty(VERSION);
        System.clearProperty(FAILURES);
    }

    @Test
    public void inMemoryCacheAnswersWhenServerIsGone() throws Exception {
        // One failure is enough to stop further remote calls once the server is gone.
        System.setProperty(FAILURES, "1");
        // Renaming EUR's symbol member to code leaves that currency row without a symbol.
        replaceInData("currencyInfo.json", "\"symbol\": \"EUR\"", "\"code\": \"EUR\"");
        SMServerClient client = new SMServerClient(serverConfig());
        AtomicInteger remoteCalls = new AtomicInteger();
        // The proxy counts every call made to the real client. Unwrapping
        // InvocationTargetException lets the cache see the client's own exceptions rather than a
        // reflection wrapper.
        SMInfoSource counting = (SMInfoSource) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{SMInfoSource.class}, (proxy, method, args) -> {
                remoteCalls.incrementAndGet();
                try {
                    return method.invoke(client, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
        try (SMInfoSource cache = LocalStorageFactory.createInMemoryCachingStorage(counting)) {
            assertEquals(3, cache.getVendors().size());
            assertEquals(8, cache.getSymbols().size());
            assertEquals(5, cache.getCurrencyInfo().size());
            // From here on the remote source fails, so answers must come from memory.
            server.close();
            assertEquals(3, cache.getVendors().size());
            // Only 4 of the 5 currency rows come back from the cache; the row without a symbol is
            // expected to be missing.
            assertEquals(4, cache.getCurrencyInfo().size());
            // The count is taken after the failed calls above, so any later remote call would
            // change it.
            int calls = remoteCalls.get();
            // These lookups by vendor and by symbol are expected to be answered without any remote
            // call.
            assertEquals(3, cache.getSymbols("KRAKEN").size());
            assertEquals(2, cache.getSymbol("EUR/USD").size());
            assertEquals(calls, remoteCalls.get());
        }
    }

    @Test
    public void persistentCacheWritesFilesAndOfflineStorageReadsThem() throws Exception {
        System.setProperty(VERSION, "test-1");
        Path root = tmp.newFolder("cache").toPath();
        // NoChacheThrottling keeps every call going to the server while the files are written.
        try (SMInfoSource cache = LocalStorageFactory.createPersistentCachingStorage(
                new SMServerClient(serverConfig()), root, new NoChacheThrottling(), null)) {
            assertEquals(3, cache.getVendors().size());
            assertEquals(5, cache.getCurrencyInfo().size());
            assertEquals(8, cache.getSymbols().size());
        }
        Path dir = root.resolve("test-1");
        // The lists get file names starting with !, and each vendor gets a file named after it.
        for (String file : new String[]{"!vendor_list.json", "!currency_list.json", "KRAKEN.json", "BITFINEX.json"})
            assertTrue(file, Files.exists(dir.resolve(file)));

        // The KRAKEN file is moved aside and the currency list is corrupted, to see how offline
        // storage treats each.
        Files.move(dir.resolve("KRAKEN.json"), dir.resolve("KRAKEN.json.old"));
        Files.writeString(dir.resolve("!currency_list.json"), "{broken");
        server.close();
        try (SMInfoSource offline = LocalStorageFactory.createOfflineStorage(root)) {
            // Opening offline storage is expected to take KRAKEN.json.old back, so KRAKEN's 3
            // symbols are still found.
            assertFalse(Files.exists(dir.resolve("KRAKEN.json.old")));
            assertEquals(3, offline.getVendors().size());
            // The broken currency file gives an empty result instead of an error.
            assertEquals(0, offline.getCurrencyInfo().size());
            assertEquals(3, offline.getSymbols("KRAKEN").size());
            assertEquals(8, offline.getSymbols().size());
        }
    }
}
