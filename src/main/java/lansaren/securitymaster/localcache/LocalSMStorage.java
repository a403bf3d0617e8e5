/*
 * In-memory store of security-master JSON records that answers SMInfoSource queries locally.
 * Currencies and vendors live in maps keyed by each object's symbol field, and instruments in a
 * table keyed by vendorName and symbol; each structure is locked by synchronizing on itself. Saves
 * merge new records over old ones, stamp full-list times and mark data dirty. flushDirty writes
 * dirty parts to an SMPersistentFileStorage, and loadFromStorage restores persisted records and
 * merges them back in. Filter queries return an empty array.
 */
package lansaren.securitymaster.localcache;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.securitymaster.utils.Filter;
import lansaren.securitymaster.utils.smserv.SMInfoSource;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

public class LocalSMStorage implements SMInfoSource {
    private static final Log LOGGER = LogFactory.getLog(LocalSMStorage.class);
    private static final String SYMBOL_FIELD = "symbol";
    private static final String VENDOR_NAME_FIELD = "vendorName";

    @GuardedBy("currencyCache")
    long lastFullCurrencyList = Long.MIN_VALUE;
    @GuardedBy("currencyCache")
    boolean isCurrencyListDirty = false;
    final Map<String, JsonObject> currencyCache = new HashMap<>();

    @GuardedBy("vendorCache")
    long lastFullVendorList = Long.MIN_VALUE;
    @GuardedBy("currencyCache")
    boolean isVendorListDirty = false;
    /**
     * Keyed by the symbol field of each vendor object, in the same way as currencyCache.
     */
    final Map<String, JsonObject> vendorCache = new HashMap<>();

    @GuardedBy("instrumentsByVendorAndSymbol")
    long lastInstrumentList = Long.MIN_VALUE;
    /**
     * Rows are vendorName and columns are symbol, so a symbol listed by several vendors has one
     * cell per vendor.
     */
    final Table<String, String, JsonObject> instrumentsByVendorAndSymbol = HashBasedTable.create();
    /**
     * Vendors whose instruments were stored, including by loads; passed to persistInstruments on
     * flush and guarded by the table's lock.
     */
    final HashSet<String> dirtyVendorsForInstruments = new HashSet<>();

    /**
     * Package-private, so instances are only created inside this package, as the caching wrapper
     * does.
     */
    LocalSMStorage() {}

    @Override
    public JsonArray getCurrencyInfo() {
        JsonArray result = new JsonArray();
        synchronized (currencyCache) {
            // Copied under the lock into a new array, but the array holds the same JsonObject
            // instances as the cache, so changing one changes the cached record.
            for (JsonObject value : currencyCache.values()) {
                if (value != null) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    @Override
    public JsonArray getCurrencyInfo(Filter filter) {
        // NOOP
        return new JsonArray();
    }

    @Override
    public JsonArray getVendors() {
        JsonArray result = new JsonArray();
        synchronized (vendorCache) {
            for (JsonObject value : vendorCache.values()) {
                if (value != null) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    @Override
    public JsonArray getSymbols() {
        JsonArray result = new JsonArray();
        synchronized (instrumentsByVendorAndSymbol) {
            for (JsonObject value : instrumentsByVendorAndSymbol.values()) {
                if (value != null) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    @Override
    public JsonArray getSymbol(String symbolName) {
        JsonArray result = new JsonArray();
        synchronized (instrumentsByVendorAndSymbol) {
            try {
                // column(symbolName) gathers that symbol across every vendor; an unknown symbol
                // gives an empty column, not an exception.
                for (JsonObject value : instrumentsByVendorAndSymbol.column(symbolName).values()) {
                    if (value != null) {
                        result.add(value);
                    }
                }
            } catch (Exception e) {
                LOGGER.error().append("Error on cache access: ").appendLast(e);
            }
        }
        return result;
    }

    @Override
    public JsonArray getSymbol(String vendor, String symbolName) {
        JsonArray result = new JsonArray();
        synchronized (instrumentsByVendorAndSymbol) {
            try {
                JsonObject value = instrumentsByVendorAndSymbol.get(vendor, symbolName);
                if (value != null) {
                    result.add(value);
                }
            } catch (Exception e) {
                LOGGER.error().append("Error on cache access: ").appendLast(e);
            }
        }
        return result;
    }

    @Override
    public JsonArray getSymbols(String vendor) {
        JsonArray result = new JsonArray();
        synchronized (instrumentsByVendorAndSymbol) {
            try {
                // row(vendor) holds every cached instrument of that vendor; an unknown vendor
                // gives an empty result.
                for (JsonObject value : instrumentsByVendorAndSymbol.row(vendor).values()) {
                    if (value != null) {
                        result.add(value);
                    }
                }
            } catch (Exception e) {
                LOGGER.error().append("Error on cache access: ").appendLast(e);
            }
        }
        return result;
    }

    @Override
    public JsonArray getSymbols(Filter filter) {
        // NOOP
        return new JsonArray();
    }

    @Override
    public JsonArray getSymbols(String[] symbolNames) {
        JsonArray result = new JsonArray();
        synchronized (instrumentsByVendorAndSymbol) {
            try {
                // Results follow the order of symbolNames. A null array throws
                // NullPointerException, which is logged, and an empty array is returned.
                for (String symbolName : symbolNames) {
                    for (JsonObject value : instrumentsByVendorAndSymbol.column(symbolName).values()) {
                        if (value != null) {
                            result.add(value);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error().append("Error on cache access: ").appendLast(e);
            }
        }
        return result;
    }

    @Override
    public JsonArray getSymbols(String vendor, String[] symbolNames) {
        JsonArray result = new JsonArray();
        synchronized (instrumentsByVendorAndSymbol) {
            try {
                Map<String, JsonObject> row = instrumentsByVendorAndSymbol.row(vendor);
                for (String symbolName : symbolNames) {
                    // Only exact vendor and symbol matches are added; names that are not cached
                    // are skipped silently.
                    JsonObject value = row.get(symbolName);
                    if (value != null) {
                        result.add(value);
                    }
                }
            } catch (Exception e) {
                LOGGER.error().append("Error on cache access: ").appendLast(e);
            }
        }
        return result;
    }

    @Override
    public JsonArray getSymbols(String vendor, Collection<CharSequence> symbolNames) {
        JsonArray result = new JsonArray();
        synchronized (instrumentsByVendorAndSymbol) {
            try {
                Map<String, JsonObject> row = instrumentsByVendorAndSymbol.row(vendor);
                for (CharSequence symbolName : symbolNames) {
                    // Table keys are Strings, so each CharSequence goes through toString first; a
                    // StringBuilder passed as is would never equal a String key.
                    JsonObject value = row.get(symbolName.toString());
                    if (value != null) {
                        result.add(value);
                    }
                }
            } catch (Exception e) {
                LOGGER.error().append("Error on cache access: ").appendLast(e);
            }
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        // NOOP
    }

    /**
     * Entries are merged, not replaced, so a full list does not drop old symbols. Saving [A] and
     * then a full list [B] leaves A and B cached, and both saves mark the list dirty, even for an
     * empty array.
     */
    public void saveCurrencyInfoList(JsonArray arr, boolean fullList) {
        synchronized (currencyCache) {
            storeArrayElementsToMapBySymbol(arr, currencyCache);
            if (fullList) {
                lastFullCurrencyList = System.currentTimeMillis();
            }
            isCurrencyListDirty = true;
        }
    }

    public void saveVendorList(JsonArray arr, boolean fullList) {
        synchronized (vendorCache) {
            storeArrayElementsToMapBySymbol(arr, vendorCache);
            if (fullList) {
                lastFullVendorList = System.currentTimeMillis();
            }
            isVendorListDirty = true;
        }
    }

    /**
     * Shared by saves and loads. Non-object elements throw IllegalStateException, and objects
     * without a symbol NullPointerException; both are skipped with a log. For duplicate symbols in
     * one array, the last element wins.
     */
    private static void storeArrayElementsToMapBySymbol(JsonArray arr, Map<String, JsonObject> dest) {
        for (int i = 0, size = arr.size(); i < size; i++) {
            JsonElement val = arr.get(i);
            JsonObject valObject;
            String symbol;
            try {
                valObject = val.getAsJsonObject();
                symbol = valObject.get(SYMBOL_FIELD).getAsString();
            } catch (IllegalStateException | NullPointerException e)
            {
                LOGGER.error().append("Error on cache persist: ").appendLast(e);
                continue;
            }
            // put replaces any earlier object with the same symbol, including one from an earlier
            // save or load.
            dest.put(symbol, valObject);
        }
    }

    /**
     * No list-wide dirty flag here; storeArrayElementsToInstrumentTable marks each touched vendor
     * dirty.
     */
    public void saveInstrumentList(JsonArray arr, boolean fullList) {
        synchronized (instrumentsByVendorAndSymbol) {
            storeArrayElementsToInstrumentTable(arr);
            if (fullList) {
                lastInstrumentList = System.currentTimeMillis();
            }
        }
    }

    private void storeArrayElementsToInstrumentTable(JsonArray arr) {
        for (int i = 0, size = arr.size(); i < size; i++) {
            JsonElement val = arr.get(i);
            JsonObject valObject;
            String symbol;
            String vendorName;
            try {
                // A non-object element makes getAsJsonObject throw IllegalStateException, which is
                // logged and skipped; a missing symbol or vendorName is checked explicitly and
                // skipped with its own log.
                valObject = val.getAsJsonObject();
                if (valObject.get(SYMBOL_FIELD) == null) {
                    LOGGER.error().append("symbol field is missing on instrument: ").appendLast(valObject);
                    continue;
                }
                // The symbol is read before the vendor check so the warning can name the
                // instrument.
                symbol = getSymbolForValue(valObject);
                if (valObject.get(VENDOR_NAME_FIELD) == null) {
                    LOGGER.warn().append("vendorName field is missing on instrument ").appendLast(symbol);
                    continue;
                }
                vendorName = getVendorNameForValue(valObject);
            } catch (IllegalStateException e)
            {
                LOGGER.error().append("Error on cache persist: ").appendLast(e);
                continue;
            }
            instrumentsByVendorAndSymbol.put(vendorName, symbol, valObject);
            // Every stored instrument marks its vendor dirty, including instruments read back
            // during loadFromStorage.
            dirtyVendorsForInstruments.add(vendorName);
        }
    }

    private String getSymbolForValue(JsonObject val) {
        return val.get(SYMBOL_FIELD).getAsString();
    }

    private String getVendorNameForValue(JsonObject val) {
        return val.get(VENDOR_NAME_FIELD).getAsString();
    }

    /**
     * Currencies, vendors and instruments are flushed in that order, each under its own lock, so
     * the three are not one atomic snapshot. An exception in any step is logged and skips the
     * later steps.
     */
    public void flushDirty(SMPersistentFileStorage dest) {
        try {
            flushCurrencyInfo(dest);

            flushVendors(dest);

            flushInstruments(dest);
            
            LOGGER.debug("Flushed cache to %s").with(dest.getCachePath());
        } catch (Exception e) {
            LOGGER.error("Error on flushing cache to %s: %s").with(dest.getCachePath()).with(e);
        }
    }

    private void flushCurrencyInfo(SMPersistentFileStorage dest) {
        synchronized (currencyCache) {
            // persist is called only when the list is dirty; if it returns false the flag stays
            // set and the next flush tries again.
            if (isCurrencyListDirty && dest.persistCurrencyList(currencyCache)) {
                isCurrencyListDirty = false;
            }
        }
    }

    private void flushVendors(SMPersistentFileStorage dest) {
        synchronized (vendorCache) {
            if (isVendorListDirty && dest.persistVendorList(vendorCache)) {
                isVendorListDirty = false;
            }
        }
    }

    private void flushInstruments(SMPersistentFileStorage dest) {
        synchronized (instrumentsByVendorAndSymbol) {
            if (!dirtyVendorsForInstruments.isEmpty()) {
                // The whole table is passed together with the set of dirty vendors.
                dest.persistInstruments(instrumentsByVendorAndSymbol, dirtyVendorsForInstruments);
            }
        }
    }

    /**
     * source.restore runs before any load. Loaded records merge into what is already cached, and a
     * file entry replaces a cached one with the same key.
     */
    public void loadFromStorage(SMPersistentFileStorage source) {
        source.restore();

        int currencies = loadCurrencyInfo(source);

        int vendors = loadVendors(source);

        int instruments = loadInstruments(source);

        LOGGER.info("Loaded SMD from file storage: %s currency records, %s vendor records, %s instruments").with(currencies).with(vendors).with(instruments);
    }

    private int loadCurrencyInfo(SMPersistentFileStorage source) {
        synchronized (currencyCache) {
            int oldSize = currencyCache.size();
            JsonArray elements = source.loadCurrencyList();
            // A null list from the source means there is nothing to load.
            if (elements != null) {
                storeArrayElementsToMapBySymbol(elements, currencyCache);
            }
            // The count is how much the map grew, so replaced keys are not counted: with A cached
            // and a file holding A and B, the result is 1.
            return currencyCache.size() - oldSize;
        }
    }

    private int loadVendors(SMPersistentFileStorage source) {
        synchronized (vendorCache) {
            int oldSize = vendorCache.size();
            JsonArray elements = source.loadVendorList();
            if (elements != null) {
                storeArrayElementsToMapBySymbol(elements, vendorCache);
            }
            return vendorCache.size() - oldSize;
        }
    }

    private int loadInstruments(SMPersistentFileStorage source) {
        synchronized (instrumentsByVendorAndSymbol) {
            int oldSize = instrumentsByVendorAndSymbol.size();
            // Unlike the currency and vendor loads there is no null check, so the source must
            // return a list, which may be empty.
            List<JsonArray> jsonArrays = source.loadInstrumentList();
            for (JsonArray jsonArray : jsonArrays) {
                storeArrayElementsToInstrumentTable(jsonArray);
            }
            // Counts only new vendor and symbol cells; instruments that overwrite existing cells
            // add nothing to the total.
            return instrumentsByVendorAndSymbol.size() - oldSize;
        }
    }
}
