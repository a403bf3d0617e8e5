/*
 * Wraps another SMInfoSource so that none of its query methods throws: each one calls the delegate
 * and, on any Exception, passes it to processException and returns a new empty JsonArray. A null
 * result from the delegate is returned as it is. Callers therefore cannot tell a failed request
 * from one that matched nothing. Only close passes the delegate's exception on to the caller.
 */
package lansaren.securitymaster.utils.smserv;

import com.google.gson.JsonArray;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.securitymaster.utils.Filter;
import lansaren.securitymaster.utils.smserv.exceptions.UnknownSymbolException;
import lansaren.securitymaster.utils.smserv.exceptions.UnknownVendorException;

import java.io.IOException;
import java.util.Collection;

public class SafeSMInfoSource implements SMInfoSource {
    private static final Log LOGGER = LogFactory.getLog(SafeSMInfoSource.class);

    /**
     * Receives every call; it is also closed when this wrapper is closed.
     */
    private final SMInfoSource delegate;

    public SafeSMInfoSource(SMInfoSource delegate) {
        this.delegate = delegate;
    }

    /**
     * Each query method follows the same pattern: delegate, catch everything, report, fall back to
     * an empty array.
     */
    @Override
    public JsonArray getCurrencyInfo() {
        try {
            return delegate.getCurrencyInfo();
        } catch (Exception e) {
            processException(e);
            // The array is created fresh on each failure, so one caller's changes to it never
            // reach another caller.
            return new JsonArray();
        }
    }

    @Override
    public JsonArray getCurrencyInfo(Filter filter) {
        try {
            return delegate.getCurrencyInfo(filter);
        } catch (Exception e) {
            processException(e);
            return new JsonArray();
        }
    }

    @Override
    public JsonArray getVendors() {
        try {
            return delegate.getVendors();
        } catch (Exception e) {
            processException(e);
            return new JsonArray();
        }
    }

    @Override
    public JsonArray getSymbols() {
        try {
            return delegate.getSymbols();
        } catch (Exception e) {
            processException(e);
            return new JsonArray();
        }
    }

    @Override
    public JsonArray getSymbol(String symbolName) {
        try {
            return delegate.getSymbol(symbolName);
        } catch (Exception e) {
            processException(e);
            return new JsonArray();
        }
    }

    @Override
    public JsonArray getSymbol(String vendorId, String symbolName) {
        try {
            return delegate.getSymbol(vendorId, symbolName);
        } catch (Exception e) {
            processException(e);
            return new JsonArray();
        }
    }

    @Override
    public JsonArray getSymbols(String vendorId) {
        try {
            return delegate.getSymbols(vendorId);
        } catch (Exception e) {
            processException(e);
            return new JsonArray();
        }
    }

    @Override
    public JsonArray getSymbols(Filter filter) {
        try {
            return delegate.getSymbols(filter);
        } catch (Exception e) {
            processException(e);
            return new JsonArray();
        }
    }

    @Override
    public JsonArray getSymbols(String[] symbolNames) {
        try {
            return delegate.getSymbols(symbolNames);
        } catch (Exception e) {
            processException(e);
            return new JsonArray();
        }
    }

    @Override
    public JsonArray getSymbols(String vendor, String[] symbolNames) {
        try {
            return delegate.getSymbols(vendor, symbolNames);
        } catch (Exception e) {
            processException(e);
            return new JsonArray();
        }
    }

    @Override
    public JsonArray getSymbols(String vendor, Collection<CharSequence> symbolNames) {
        try {
            return delegate.getSymbols(vendor, symbolNames);
        } catch (Exception e) {
            processException(e);
            return new JsonArray();
        }
    }

    /**
     * Unknown symbol and unknown vendor are expected lookup misses and are dropped without a log
     * entry. Any other exception is logged at error level with its class name and message, without
     * the stack trace.
     */
    private static void processException(Exception exc) {
        if (!(exc instanceof UnknownSymbolException
                || exc instanceof UnknownVendorException))
            LOGGER.error().append("Error on request: ")
                    .append(exc.getClass().getName())
                    .append(": ")
                    .appendLast(exc.getMessage());
    }

    /**
     * Not wrapped, so an IOException from the delegate reaches the caller.
     */
    @Override
    public void close() throws IOException {
        delegate.close();
    }
}
