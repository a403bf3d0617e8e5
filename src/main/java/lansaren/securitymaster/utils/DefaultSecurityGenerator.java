/*
 * Builds currency and future security records from a Security-Master server query and writes them
 * to a TimeBase stream as raw messages. The constructor queries the server once, limited to the
 * configured vendors, and keeps one field map per symbol in data; each map holds per-vendor
 * symbol, feed symbol and tradable flag plus instrument-level fields and the instrument type.
 * loadContent sends those maps as they are, while updateContent first merges them into a
 * caller-supplied map of older records and sends the merged set. getDataAndClean reads every
 * message of a stream into the same map shape, resets the vendor-specific fields and then clears
 * the stream. Record descriptors are found by class name and cached per instrument type.
 */
package lansaren.securitymaster.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import lansaren.dfp.Decimal64Utils;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.qsrv.hf.pub.RawMessage;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.LoadingOptions;
import lansaren.qsrv.hf.tickdb.pub.RawMessageHelper;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.qsrv.hf.tickdb.pub.TickLoader;
import lansaren.securitymaster.config.ApiConfiguration;
import lansaren.securitymaster.config.ServerConfig;
import lansaren.securitymaster.utils.config.GeneratorConfiguration;
import lansaren.securitymaster.utils.schema.FieldsHelper;
import lansaren.securitymaster.utils.schema.SchemaHelper;
import lansaren.securitymaster.utils.smserv.DataEncoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.agrona.collections.ObjectHashSet;

/**
 * Generator whose stream content is a map from symbol to field name and value.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class DefaultSecurityGenerator extends SecurityGenerator<Map<String, Map<String, Object>>> {

    // Class names looked up among the stream's types to get the descriptor for FX and FUTURE
    // records.
    private static final String CURRENCY = "lansaren.timebase.api.messages.securities.Currency";
    private static final String FUTURE = "lansaren.timebase.api.messages.securities.Future";
    private static final String INSTRUMENT_TYPE = "instrumentType";
    private static final String VENDOR_NAME = "vendorName";
    private static final String SYMBOL = "symbol";
    private static final String MESSAGES = "messages";

    private static final String CURRENCY_CODE = "currencyCode";
    private static final String CURRENCY_AN = "currencyAlphanumeric";
    private static final String MULTIPLIER = "multiplier";
    private static final String CALENDAR = "calendar";

    private static final String BASE_CURRENCY = "baseCurrency";
    private static final String BASE_CURRENCY_AN = "baseCurrencyAlphanumeric";
    private static final String TICK = "tick";

    private static final String ROOT_SYMBOL = "rootSymbol";
    private static final String EXPIRATION_DATE = "expirationDate";
    private static final String FIRST_TRADED = "firstTradedDate";
    private static final String LAST_TRADED = "lastTradedDate";

    // Converts between a RawMessage and a field-name-to-value map in both directions.
    private final RawMessageHelper helper = new RawMessageHelper();
    // Symbol to field map, filled once by the constructor; the loaders remove each map's
    // instrument type key when sending it.
    private final Map<String, Map<String, Object>> data;
    // Mapped vendor ids, not the raw configured names: an unmapped name becomes "" and duplicates
    // collapse.
    private final Set<String> vendors;
    // cache
    private final Map<String, RecordClassDescriptor> descriptors = new HashMap<>();


    // Reads the generator config from a path, then sets protocol and URL on the server config
    // object returned by ApiConfiguration.getConfig() before building the generator.
    public static DefaultSecurityGenerator createInstance(String configPath) {
        GeneratorConfiguration configuration = GeneratorConfiguration.getConfig(configPath);
        ServerConfig config = ApiConfiguration.getConfig().smServer;
        config.protocol = configuration.protocol;
        config.url = configuration.wsUrl;
        return new DefaultSecurityGenerator(configuration.timebase, config, configuration);
    }

    // Same as the path variant but with an already loaded configuration; it also writes into the
    // server config object.
    public static DefaultSecurityGenerator createInstance(GeneratorConfiguration configuration) {
        ServerConfig config = ApiConfiguration.getConfig().smServer;
        config.protocol = configuration.protocol;
        config.url = configuration.wsUrl;

        return new DefaultSecurityGenerator(configuration.timebase, config, configuration);
    }

    /**
     * @param timebaseUrl timebase URL
     * @param serverConfig SM-Server config
     * @param config generator configuration
     */
    private DefaultSecurityGenerator(String timebaseUrl, ServerConfig serverConfig, GeneratorConfiguration config) {
        super(timebaseUrl, serverConfig, config);
        // filter securities (SM-Server logic)
        if (config.vendors == null || config.vendors.isEmpty())
            throw new RuntimeException("list of vendors should be not empty");

        // Only logs unknown vendors; the constructor goes on, and such a vendor is mapped to ""
        // below.
        checkVendorsList();
        // Adds a vendorName filter to the server query so only records of the configured vendors
        // are returned.
        config.query.put(VENDOR_NAME, new ArrayList<>(config.vendors));

        vendors = new ObjectHashSet<>();
        config.vendors.forEach(v -> vendors.add(vendorMapping.get(v, "")));
        // Must run after vendors is filled, because the message builders mark every absent vendor
        // in that set as not tradable.
        data = getSecurityData();
    }

    /**
     *  Read vendors list and check that vendor mapping has information about them.
     */
    private void checkVendorsList() {
        for (String vendor: config.vendors) {
            if (!vendorMapping.containsKey(vendor))
                LOGGER.warn("There is no info about vendor %s").with(vendor);
        }
    }
    /**
     * Get Security-Master data.
     *
     * @return symbol and values
     */
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> getSecurityData() {
        // Each array element is one symbol with a messages array, one entry per vendor.
        JsonArray data = client.getInstruments(config.getQuery(), DataEncoding.NATIVE);

        /*
         *  vendorId and first tick
         *  vendorId - <securityType - value>
         *      same:
         *      symbol - value
         *      symbolFeed - value
         */

        Map<String, Map<String, Object>> result = new HashMap<>();
        data.forEach(x -> {
            JsonObject object = x.getAsJsonObject();
            String symbol = object.get(SYMBOL).getAsString();
            JsonArray messages = object.getAsJsonArray(MESSAGES);
            // The type is taken from the first message only; an empty messages array throws
            // IndexOutOfBoundsException, and any type other than FX or FUTURE aborts the whole
            // fetch.
            InstrumentType type = InstrumentType.valueOf(messages.get(0).getAsJsonObject().get(INSTRUMENT_TYPE).getAsString());
            Map<String, Object> message;
            if (type == InstrumentType.FX) {
                message = getCurrencyMessage(messages);
            } else if (type == InstrumentType.FUTURE) {
                message = getFutureMessage(messages);
            } else
                throw new UnsupportedOperationException("generator is implemented only for currencies and futures");
            // A symbol seen twice keeps only the later map.
            result.put(symbol, message);
        });
        return result;
    }

    // Merges all vendor messages of one currency symbol: per-vendor fields from every message,
    // tick as the largest value by Decimal64 comparison, other fields from the first message only.
    private Map<String, Object> getCurrencyMessage(JsonArray messages) {
        Map<String, Object> result = new HashMap<>();
        Set<String> recordedVendors = new ObjectHashSet<>();
        long tick = Long.MIN_VALUE;
        for (JsonElement x: messages) {
            JsonObject object = x.getAsJsonObject();
            // The vendor name is read under the configured key and translated through
            // vendorMapping, with "" for names it has no entry for.
            String vendorId = vendorMapping.get(object.get(config.commonMapping.vendorName).getAsString(), "");
            recordVendorInfo(result, object, vendorId);
            recordedVendors.add(vendorId);
            long currentTick = object.get(config.currencyMapping.tick).getAsLong();
            if (Decimal64Utils.compareTo(currentTick, tick) > 0)
                tick = currentTick;
        }
        // With vendors {A, B} and messages only from A, A's tradable field is true from
        // recordVendorInfo and B's is set to false here.
        vendors.forEach(vendor -> {
            if (!recordedVendors.contains(vendor))
                result.put(FieldsHelper.getTradable(vendor), false);
        });
        JsonObject message = messages.get(0).getAsJsonObject();
        //TODO check that all values are the same

        short currency = message.get(config.currencyMapping.currencyCode).getAsShort();
        String currencyAlphanumeric = message.get(config.currencyMapping.currencyAlphanumeric).getAsString();
        short baseCurrency = message.get(config.currencyMapping.baseCurrency).getAsShort();
        String baseCurrencyAlphanumeric = message.get(config.currencyMapping.baseCurrencyAlphanumeric).getAsString();
        // Multiplier and calendar come from the generator config, not from the server data, so all
        // currencies get the same values.
        double multiplier = config.currencyValues.multiplier;
        String calendar = config.currencyValues.calendar;
        InstrumentType type = InstrumentType.valueOf(message.get(INSTRUMENT_TYPE).getAsString());

        result.put(CURRENCY_CODE, currency);
        result.put(CURRENCY_AN, currencyAlphanumeric);
        result.put(BASE_CURRENCY, baseCurrency);
        result.put(BASE_CURRENCY_AN, baseCurrencyAlphanumeric);
        // The Decimal64 tick is stored as a double.
        result.put(TICK, Decimal64Utils.toDouble(tick));
        result.put(MULTIPLIER, multiplier);
        result.put(CALENDAR, calendar);
        result.put(INSTRUMENT_TYPE, type);
        return result;
    }

    // Same merge as for currencies but without a tick; currency, root symbol and the three dates
    // are read from the first message through the future mapping's getters.
    private Map<String, Object> getFutureMessage(JsonArray messages) {
        Map<String, Object> result = new HashMap<>();
        Set<String> recordedVendors = new ObjectHashSet<>();
        for (JsonElement x: messages) {
            JsonObject object = x.getAsJsonObject();
            String vendorId = vendorMapping.get(object.get(config.commonMapping.vendorName).getAsString(), "");
            recordVendorInfo(result, object, vendorId);
            recordedVendors.add(vendorId);
        }
        vendors.forEach(vendor -> {
            if (!recordedVendors.contains(vendor))
                result.put(FieldsHelper.getTradable(vendor), false);
        });
        JsonObject message = messages.get(0).getAsJsonObject();
        //TODO check that all values are the same
        InstrumentType type = InstrumentType.valueOf(message.get(INSTRUMENT_TYPE).getAsString());
        short currencyCode = config.futureMapping.getCurrencyCode(message);
        String currencyAlphanumeric = config.futureMapping.getCurrencyAlphanumeric(message);
        String rootSymbol = config.futureMapping.getRootSymbol(message);
        long expirationDate = config.futureMapping.getExpirationDate(message);
        long firstTraded = config.futureMapping.getFirstTraded(message);
        long lastTraded = config.futureMapping.getLastTraded(message);
        // As for currencies, multiplier and calendar are shared config values for every future.
        double multiplier = config.futureValues.multiplier;
        String calendar = config.futureValues.calendar;

        result.put(CURRENCY_CODE, currencyCode);
        result.put(CURRENCY_AN, currencyAlphanumeric);
        result.put(ROOT_SYMBOL, rootSymbol);
        result.put(EXPIRATION_DATE, expirationDate);
        result.put(FIRST_TRADED, firstTraded);
        result.put(LAST_TRADED, lastTraded);
        result.put(MULTIPLIER, multiplier);
        result.put(CALENDAR, calendar);
        result.put(INSTRUMENT_TYPE, type);
        return result;
    }

    // Writes symbol, feed symbol and a true tradable flag under vendor-specific field names; a
    // second message of the same vendor overwrites the first. Both keys are read through
    // currencyMapping for currency and future messages alike.
    private void recordVendorInfo(Map<String, Object> message, JsonObject object, String vendorId) {
        String symbol = object.get(config.currencyMapping.symbol).getAsString();
        String symbolFeed = object.get(config.currencyMapping.symbolFeed).getAsString();

        message.put(FieldsHelper.getSymbol(vendorId), symbol);
        message.put(FieldsHelper.getSymbolFeed(vendorId), symbolFeed);
        message.put(FieldsHelper.getTradable(vendorId), true);
    }

    // Linear scan of the stream's types for an exact name match; throws when none matches.
    private RecordClassDescriptor getDescriptor(String clazz, DXTickStream stream) {
        RecordClassDescriptor descriptor = null;
        for (RecordClassDescriptor desc: stream.getTypes()) {
            if (desc.getName().compareTo(clazz) == 0) {
                descriptor = desc;
                break;
            }
        }
        if (descriptor == null)
            throw new RuntimeException("There's no appropriate type.");
        return descriptor;
    }

    // The cache is keyed by class name only, not by stream, so a descriptor found once is reused
    // for any later stream passed in.
    private RecordClassDescriptor getDescriptor(InstrumentType type, DXTickStream stream) {
        RecordClassDescriptor result;
        if (type == InstrumentType.FX) {
            result = descriptors.get(CURRENCY);
            if (result == null) {
                result = getDescriptor(CURRENCY, stream);
                descriptors.put(CURRENCY, result);
            }
        } else if (type == InstrumentType.FUTURE) {
            result = descriptors.get(FUTURE);
            if (result == null) {
                result = getDescriptor(FUTURE, stream);
                descriptors.put(FUTURE, result);
            }
        } else
            throw new UnsupportedOperationException("generator is implemented only for currencies and futures, not " + type);
        return result;
    }

    // Reads every message of the stream, from the earliest time, into a symbol-keyed map,
    // resetting vendor fields, and clears the stream once all are read.
    @Override
    protected Map<String, Map<String, Object>> getDataAndClean(DXTickStream stream) {
        HashMap<String, Map<String, Object>> result = new HashMap<>();
        TickCursor cursor = null;
        try {
            cursor = db.select(Long.MIN_VALUE, new SelectionOptions(true, false), null, null, stream);
            //TODO null.toString()
            while (cursor.next()) {
                // The cursor is expected to return RawMessage instances; the cast fails otherwise.
                RawMessage raw = (RawMessage)cursor.getMessage();
                String symbol = raw.getSymbol().toString();
                Map<String, Object> values = helper.getValues(raw);
                // For example ASymbol and ASymbolFeed become null and ATradable becomes false,
                // while rootSymbol, currency fields and dates keep their stored values.
                for (Map.Entry<String, Object> entry: values.entrySet()) {
                    String field = entry.getKey();
                    Object value = entry.getValue();
                    // Old vendor fields (not rootSymbol) are reset so that a vendor missing from
                    // the new data ends up not tradable and without symbols. replace does not alter
                    // the map's structure, so it is allowed while iterating.
                    if (field.matches("[a-zA-Z]+Tradable") && value instanceof Boolean)
                        values.replace(field, false);
                    else if ((field.matches("[a-zA-Z]+Symbol") && !field.equals(ROOT_SYMBOL)) || field.matches("[a-zA-Z]+SymbolFeed"))
                        values.replace(field, null);
                }
                // Puts the instrument type back into the map, because the loaders read it from
                // there to choose the descriptor.
                values.put(INSTRUMENT_TYPE, raw.getInstrumentType());
                // When a symbol appears in several messages, the last one read wins.
                result.put(symbol, values);
            }
            // Clearing happens only after the loop completes; if reading throws, the stream is
            // left as it was.
            stream.clear();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    // Merges fresh data into oldData. A new symbol gets the configured defaults for its type
    // copied into its map, so a key present in both takes the default value. For a known symbol
    // every fresh value overwrites the old one, and old-only keys stay. Symbols present only in
    // oldData are left untouched.
    private void updateOldData(Map<String, Map<String, Object>> oldData) {
        data.forEach((symbol, message) -> {
            Map<String, Object> oldMessage = oldData.get(symbol);
            if (oldMessage == null) {
                InstrumentType type = (InstrumentType)message.get(INSTRUMENT_TYPE);
                if (type == InstrumentType.FX)
                    message.putAll(config.currencyDefaults);
                else if (type == InstrumentType.FUTURE)
                    message.putAll(config.futureDefaults);
                else
                    throw new UnsupportedOperationException("generator is implemented only for currencies and futures");
                // The same map object is shared with data, so later changes through oldData also
                // change data.
                oldData.put(symbol, message);
            } else {
                // Fresh values win: with old {ATradable=false, BSymbol=null} and fresh
                // {ATradable=true}, the result is {ATradable=true, BSymbol=null}.
                message.forEach(oldMessage::put);
            }
        });
    }

    @Override
    protected DXTickStream createStream(String key) {
        // The stream schema includes fields for each mapped vendor in vendors.
        return SchemaHelper.createDefaultSecurity(db, key, vendors);
    }

    @Override
    protected void updateSchema(DXTickStream stream) {
        SchemaHelper.updateDefaultSecurity(stream, vendors);
    }

    // Writes one raw message per symbol in data, timestamped with the current time and typed by
    // the descriptor for its instrument type.
    @Override
    protected void loadContent(DXTickStream stream) {
        LoadingOptions options = new LoadingOptions(true);
        TickLoader loader = null;
        try {
            loader = stream.createLoader(options);
            for (Map.Entry<String, Map<String, Object>> entry: data.entrySet()) {
                String symbol = entry.getKey();
                Map<String, Object> message = entry.getValue();
                RawMessage raw = new RawMessage();
                raw.setSymbol(symbol);
                // The type is removed so that helper.setValues gets only record fields; this also
                // removes it from the map held in data.
                raw.setInstrumentType((InstrumentType)message.remove(INSTRUMENT_TYPE));
                raw.setTimeStampMs(System.currentTimeMillis());
                raw.type = getDescriptor(raw.getInstrumentType(), stream);
                helper.setValues(raw, message);
                // The loader is closed in finally even if a send fails, after possibly partial
                // loading.
                loader.send(raw);
            }
        } finally {
            if (loader != null)
                loader.close();
        }
    }

    @Override
    protected void updateContent(DXTickStream stream, Map<String, Map<String, Object>> oldData) {
        // Must run before the loop, since it adds fresh symbols and values into oldData, which is
        // what gets written.
        updateOldData(oldData);
        LoadingOptions options = new LoadingOptions();
        options.setRaw(true);
        TickLoader loader = null;
        try {
            loader = stream.createLoader(options);
            for (Map.Entry<String, Map<String, Object>> entry: oldData.entrySet()) {
                String symbol = entry.getKey();
                Map<String, Object> message = entry.getValue();
                RawMessage raw = new RawMessage();
                raw.setSymbol(symbol);
                // For symbols merged from fresh data this removes the type from the map that data
                // also holds.
                raw.setInstrumentType((InstrumentType)message.remove(INSTRUMENT_TYPE));
                raw.setTimeStampMs(System.currentTimeMillis());
                raw.type = getDescriptor(raw.getInstrumentType(), stream);
                helper.setValues(raw, message);
                loader.send(raw);
            }
        } finally {
            if (loader != null)
                loader.close();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("First argument must be path to config file.");
            System.exit(1);
        }
        // Try-with-resources closes the generator after the stream named securities is created or
        // updated.
        try (DefaultSecurityGenerator generator = DefaultSecurityGenerator.createInstance(args[0])) {
            generator.createOrUpdateStream("securities");
        } catch (RuntimeException e) {
            // The constructor's clients are not closed when it throws; exit ends their threads.
            e.printStackTrace();
            // Exits with status 1 on any runtime failure so the process ends even if the
            // constructor leaves clients running.
            System.exit(1);
        }
    }
}
