/*
 * Wraps a remote SMInfoSource so that each query reaches the remote only when the CacheThrottling
 * allows it. Every successful remote result is merged into a private LocalSMStorage, and skipped
 * or failed calls are answered from that storage instead. Success and failure are reported back to
 * the throttling, which decides whether later calls go remote. Filter queries have no local answer
 * and yield an empty array when the remote is skipped or fails. close shuts the delegate and then
 * runs a one-shot callback.
 */
package lansaren.securitymaster.localcache;

import com.google.gson.JsonArray;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.securitymaster.localcache.throttling.CacheThrottling;
import lansaren.securitymaster.utils.Filter;
import lansaren.securitymaster.utils.smserv.SMInfoSource;
import lansaren.securitymaster.utils.smserv.exceptions.UnknownSymbolException;
import lansaren.securitymaster.utils.smserv.exceptions.UnknownVendorException;

import java.io.IOException;
import java.util.Collection;

public class CachingSMInfoSourceWrapper implements SMInfoSource {
    private static final Log LOGGER = LogFactory.getLog(CachingSMInfoSourceWrapper.class);

    private final SMInfoSource delegate;
    /**
     * Starts empty for each wrapper; other classes in the package reach it through getCache.
     */
    private final LocalSMStorage cache;
    private final CacheThrottling cacheThrottling;
    /**
     * Set within the package through setOnCloseCallback; close runs it at most once and then
     * clears it.
     */
    private Runnable onCloseCallback;

    public CachingSMInfoSourceWrapper(SMInfoSource delegate, CacheThrottling cacheThrottling) {
        this.delegate = delegate;
        this.cacheThrottling = cacheThrottling;
        this.cache = new LocalSMStorage();
    }

    @Override
    public JsonArray getCurrencyInfo() {
        // Remote path: on success the result is cached and success is reported. Any exception is
        // logged, reported as an error, and the method falls through to the cache.
        if (cacheThrottling.shouldCallRemote()) {
            try {
                JsonArray result = delegate.getCurrencyInfo();
                // true marks a full list, so the storage also stamps the time of the last full
                // currency list.
                cache.saveCurrencyInfoList(result, true);
                cacheThrottling.reportSuccess();
                return result;
            } catch (Exception e) {
                LOGGER.warn().append("Exception on getCurrencyInfo(): ").appendLast(e);
                handleError(e);
            }
        }
        // Reached when throttling skips the remote or the call failed; returns whatever currencies
        // are cached, which may be stale or empty.
        return cache.getCurrencyInfo();
    }

    @Override
    public JsonArray getCurrencyInfo(Filter filter) {
        if (cacheThrottling.shouldCallRemote()) {
            try {
                JsonArray result = delegate.getCurrencyInfo(filter);
                // A filtered result is merged into the cache but is not marked as a full list.
                cache.saveCurrencyInfoList(result, false);
                cacheThrottling.reportSuccess();
                return result;
            } catch (Exception e) {
                LOGGER.warn().append("Exception on getCurrencyInfo(Filter filter): ").appendLast(e);
                handleError(e);
            }
        }
        // The cache cannot evaluate a Filter, so a skipped or failed remote call gives an empty
        // array rather than cached data.
        return new JsonArray();
    }

    @Override
    public JsonArray getVendors() {
        if (cacheThrottling.shouldCallRemote()) {
            try {
                JsonArray result = delegate.getVendors();
                cache.saveVendorList(result, true);
                cacheThrottling.reportSuccess();
                return result;
            } catch (Exception e) {
                LOGGER.warn().append("Exception on getVendors(): ").appendLast(e);
                handleError(e);
            }
        }
        return cache.getVendors();
    }

    @Override
    public JsonArray getSymbols() {
        if (cacheThrottling.shouldCallRemote()) {
            try {
                JsonArray result = delegate.getSymbols();
                // true stamps the storage's lastInstrumentList time in addition to merging the
                // instruments.
                cache.saveInstrumentList(result, true);
                cacheThrottling.reportSuccess();
                return result;
            } catch (Exception e) {
                LOGGER.warn().append("Exception on getSymbols(): ").appendLast(e);
                handleError(e);
            }
        }
        return cache.getSymbols();

    }

    @Override
    public JsonArray getSymbol(String symbolName) {
        if (cacheThrottling.shouldCallRemote()) {
            try {
                JsonArray result = delegate.getSymbol(symbolName);
                cache.saveInstrumentList(result, false);
                cacheThrottling.reportSuccess();
                return result;
            } catch (UnknownSymbolException e) {
                //noop - will read in cache
            } catch (Exception e) {
                LOGGER.warn().append("Exception on getSymbol(String symbolName): ").appendLast(e);
                handleError(e);
            }
        }
        // Also reached after UnknownSymbolException, which reports neither success nor error to
        // the throttling; the cache then looks up the symbol under every vendor.
        return cache.getSymbol(symbolName);
    }

    @Override
    public JsonArray getSymbol(String vendor, String symbolName) {
        if (cacheThrottling.shouldCallRemote()) {
            try {
                JsonArray result = delegate.getSymbol(vendor, symbolName);
                cache.saveInstrumentList(result, false);
                cacheThrottling.reportSuccess();
                return result;
            } catch (UnknownSymbolException | UnknownVendorException e) {
                //noop - will read in cache
            } catch (Exception e) {
                LOGGER.warn().append("Exception on getSymbol(String vendor, String symbolName): ").appendLast(e);
                handleError(e);
            }
        }
        // Also reached when the remote rejects the vendor or symbol; the cache is checked for that
        // exact vendor and symbol pair.
        return cache.getSymbol(vendor, symbolName);
    }

    @Override
    public JsonArray getSymbols(String vendor) {
        if (cacheThrottling.shouldCallRemote()) {
            try {
                JsonArray result = delegate.getSymbols(vendor);
                cache.saveInstrumentList(result, false);
                cacheThrottling.reportSuccess();
                return result;
            } catch (UnknownVendorException e) {
                //noop - will read in cache
            } catch (Exception e) {
                LOGGER.warn().append("Exception on getSymbols(vendor): ").appendLast(e);
                handleError(e);
            }
        }
        // An unknown vendor falls back to that vendor's cached instruments without counting as an
        // error.
        return cache.getSymbols(vendor);
    }

    @Override
    public JsonArray getSymbols(Filter filter) {
        if (cacheThrottling.shouldCallRemote()) {
            try {
                JsonArray result = delegate.getSymbols(filter);
                cache.saveInstrumentList(result, false);
                cacheThrottling.reportSuccess();
                return result;
            } catch (Exception e) {
                LOGGER.warn().append("Exception on getSymbols(Filter filter): ").appendLast(e);
                handleError(e);
            }
        }
        // As with the filtered currency query, there is no cached fallback for a Filter.
        return new JsonArray();
    }

    @Override
    public JsonArray getSymbols(String[] symbolNames) {
        if (cacheThrottling.shouldCallRemote()) {
            try {
                JsonArray result = delegate.getSymbols(symbolNames);
                cache.saveInstrumentList(result, false);
                cacheThrottling.reportSuccess();
                return result;
            } catch (Exception e) {
                LOGGER.warn().append("Exception on getSymbols(String[] symbolNames): ").appendLast(e);
                handleError(e);
            }
        }
        // This overload has no unknown-symbol case, so every exception counts as an error before
        // the cache is read.
        return cache.getSymbols(symbolNames);
    }

    @Override
    public JsonArray getSymbols(String vendor, String[] symbolNames) {
        if (cacheThrottling.shouldCallRemote()) {
            try {
                JsonArray result = delegate.getSymbols(vendor, symbolNames);
                cache.saveInstrumentList(result, false);
                cacheThrottling.reportSuccess();
                return result;
            } catch (UnknownVendorException e) {
                //noop - will read in cache
            } catch (Exception e) {
                LOGGER
                    .warn()
                    .append("Exception on getSymbols(String vendor, String[] symbolNames): ")
                    .appendLast(e);
                handleError(e);
            }
        }
        // Returns only the requested names that are cached for this vendor; names not cached are
        // left out.
        return cache.getSymbols(vendor, symbolNames);
    }

    @Override
    public JsonArray getSymbols(String vendor, Collection<CharSequence> symbolNames) {
        if (cacheThrottling.shouldCallRemote()) {
            try {
                JsonArray result = delegate.getSymbols(vendor, symbolNames);
                cache.saveInstrumentList(result, false);
                cacheThrottling.reportSuccess();
                return result;
            } catch (UnknownVendorException e) {
                //noop - will read in cache
            } catch (Exception e) {
                LOGGER
                    .warn()
                    .append("Exception on getSymbols(String vendor, Collection<CharSequence> symbolNames): ")
                    .appendLast(e);
                handleError(e);
            }
        }
        // The storage turns each CharSequence into a String before lookup, so non-String sequences
        // still match.
        return cache.getSymbols(vendor, symbolNames);
    }

    /**
     * Callers have already logged the exception; only reportError reaches the throttling.
     */
    private void handleError(Exception e) {
        cacheThrottling.reportError();
    }

    @Override
    public void close() throws IOException {
        // The delegate is closed first; if it throws IOException the callback does not run and
        // stays set.
        this.delegate.close();
        // Copied into a local so the null check and the call use one value; clearing it afterwards
        // makes a second close skip the callback.
        Runnable onCloseCallback = this.onCloseCallback;
        if (onCloseCallback != null) {
            onCloseCallback.run();
            this.onCloseCallback = null;
        }
    }

    LocalSMStorage getCache() {
        return cache;
    }

    void setOnCloseCallback(Runnable onCloseCallback) {
        this.onCloseCallback = onCloseCallback;
    }
}
