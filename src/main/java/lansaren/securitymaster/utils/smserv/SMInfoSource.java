/*
 * Declares the queries a security-master data source answers, each returning a Gson JsonArray:
 * currency info, vendors and symbols. The symbol queries can be narrowed by vendor id, by symbol
 * names or by a Filter. Lookups that take a vendor or symbol declare checked exceptions for
 * unknown names. It extends Closeable, so implementations release their resources in close.
 */
package lansaren.securitymaster.utils.smserv;

import com.google.gson.JsonArray;

import lansaren.securitymaster.utils.Filter;
import lansaren.securitymaster.utils.smserv.exceptions.UnknownSymbolException;
import lansaren.securitymaster.utils.smserv.exceptions.UnknownVendorException;

import java.io.Closeable;
import java.util.Collection;

public interface SMInfoSource extends Closeable {
    JsonArray getCurrencyInfo();

    JsonArray getCurrencyInfo(Filter filter);

    JsonArray getVendors();

    JsonArray getSymbols();

    JsonArray getSymbol(String symbol) throws UnknownSymbolException;

    JsonArray getSymbol(String vendorId, String symbol) throws UnknownSymbolException, UnknownVendorException;

    JsonArray getSymbols(String vendorId) throws UnknownVendorException;

    JsonArray getSymbols(Filter filter);

    JsonArray getSymbols(String[] symbols);

    JsonArray getSymbols(String vendorId, String[] symbols) throws UnknownVendorException;

    JsonArray getSymbols(String vendorId, Collection<CharSequence> symbols) throws UnknownVendorException;


}
