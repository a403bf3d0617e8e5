/*
 * Builds and refreshes the security records of an existing tick stream from instrument data
 * fetched from a security master server. At construction the configured vendors' instruments are
 * fetched into a map of symbol to vendor key to field map, where the empty key holds a main record
 * that combines all vendors. During the base class update, getDataAndClean reads the stream's
 * records into the same shape and empties the stream, updateSchema adds the vendor fields, and
 * updateContent merges the fetched data into the old records and writes one message per vendor
 * plus one main message per symbol. MessageHelper turns Decimal64 fields of server messages into
 * doubles.
 */
package lansaren.securitymaster.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import lansaren.dfp.Decimal64Utils;
import lansaren.qsrv.hf.pub.InstrumentIdentity;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.qsrv.hf.pub.RawMessage;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.LoadingOptions;
import lansaren.qsrv.hf.tickdb.pub.RawMessageHelper;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.qsrv.hf.tickdb.pub.TickLoader;
import lansaren.qsrv.hf.tickdb.pub.TickStream;
import lansaren.securitymaster.config.ApiConfiguration;
import lansaren.securitymaster.config.ServerConfig;
import lansaren.securitymaster.utils.config.GeneratorConfiguration;
import lansaren.securitymaster.utils.schema.FieldsHelper;
import lansaren.securitymaster.utils.schema.SchemaHelper;
import lansaren.securitymaster.utils.smserv.DataEncoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.agrona.collections.ObjectHashSet;

/**
 * The result type nests symbol, then vendor key, then field name to value; the empty vendor key
 * marks the combined main record, which is written under the bare symbol.
 */
public class SORSecurityGenerator extends SecurityGenerator<Map<String, Map<String, Map<String, Object>>>> {
    /**
     * Full name of the record type looked up among the stream's types; updateContent fails if the
     * stream has no such type.
     */
    private static final String EXTENDED_CURRENCY = "lansaren.mfsc.messages.ExtendedCurrency";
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
    private static final String MINORDERSIZE = "minOrderSize";
    private static final String ORDERSIZEPRECISION = "orderSizePrecision";
    private static final String MAKERCOMMISSION = "makerCommission";
    private static final String TAKERCOMMISSION = "takerCommission";

    /**
     * Mapped names of the configured vendors; a name with no mapping is stored as the empty
     * string.
     */
    private final Set<String>                           vendors;
    /**
     * Filled once in the constructor; updateOldData removes from it each symbol the stream already
     * holds, so afterwards it holds only new symbols.
     */
    private final Map<String, Map<String, Map<String, Object>>>  data;
    /**
     * Converts raw messages to field maps when old records are read, and field maps back to raw
     * messages when records are written.
     */
    private final RawMessageHelper                      helper = new RawMessageHelper();

    private MessageHelper                               messageHelper = new MessageHelper();

    // region Public

    public static SORSecurityGenerator createInstance(String configPath) {
        // The url and protocol from the generator configuration are written into the server
        // configuration before construction, because the base constructor builds the server client
        // from it.
        GeneratorConfiguration configuration = GeneratorConfiguration.getConfig(configPath);
        ServerConfig config = ApiConfiguration.getConfig().smServer;

        config.url = configuration.wsUrl;
        config.protocol = configuration.protocol;

        return new SORSecurityGenerator(configuration.timebase, config, configuration);
    }
    // endregion

    // region Constructor

    private SORSecurityGenerator(String timebaseUrl, ServerConfig serverConfig, GeneratorConfiguration config) {
        super(timebaseUrl, serverConfig, config);

        // The configured vendor names go into the server query as a vendorName filter, so only
        // their instruments are fetched; an empty list is rejected.
        if (!config.vendors.isEmpty()) {
            config.query.put(VENDOR_NAME, new ArrayList<>(config.vendors));
        }
        else
            throw new RuntimeException("list of vendors should be not empty");

        vendors = new ObjectHashSet<>();
        config.vendors.forEach(v -> vendors.add(vendorMapping.get(v, "")));

        // Fetching here means the server snapshot is taken before any stream is locked or read.
        data = getSecurityData();
    }
    // endregion

    // region Get Current Content With Server

    private Map<String, Map<String, Map<String, Object>>> getSecurityData() {
        // Each array element is one instrument with a symbol and a messages array holding one
        // entry per vendor.
        JsonArray data = client.getInstruments(config.getQuery(), DataEncoding.NATIVE);

        Map<String, Map<String, Map<String, Object>>> result = new HashMap<>();

        data.forEach(x -> {
            JsonObject object = x.getAsJsonObject();

            String symbol = object.get(SYMBOL).getAsString();

            // With excludeSlash set, a symbol such as "EUR/USD" becomes "EURUSD", matching stream
            // symbols written without the slash.
            if (config.excludeSlash) symbol = symbol.replace("/", "");

            JsonArray messages = object.getAsJsonArray(MESSAGES);

            HashMap<String, Map<String, Object>> vendorsMap = new HashMap<>();

            messages.forEach(y -> {
                JsonObject message = y.getAsJsonObject();

                // The vendor name field, whose key comes from the common mapping, is translated
                // through vendorMapping and becomes this message's key under the symbol.
                String vendor = vendorMapping.get(message.get(config.commonMapping.vendorName).getAsString(),
                null);

                Map<String, Object> content = getMessageContent(message);

                vendorsMap.put(vendor, content);
            });

            // The main record is built only after all vendor entries exist, since it copies their
            // symbols and strips them from the vendor maps.
            vendorsMap.put("", getMainMessage(vendorsMap));

            result.put(symbol, vendorsMap);
        });

        return result;
    }

    private Map<String, Object> getMessageContent(JsonObject message) {
        Map<String, Object> content = new HashMap<>();
        // These mapped fields must be present, because get on a missing key returns null and the
        // conversion then fails; only the four fields read through MessageHelper may be absent.
        short currency = message.get(config.currencyMapping.currencyCode).getAsShort();
        String currencyAlphanumeric = message.get(config.currencyMapping.currencyAlphanumeric).getAsString();
        short baseCurrency = message.get(config.currencyMapping.baseCurrency).getAsShort();
        String baseCurrencyAlphanumeric = message.get(config.currencyMapping.baseCurrencyAlphanumeric).getAsString();

        // The tick arrives as a raw Decimal64 long and is stored as a double below.
        long tick = message.get(config.currencyMapping.tick).getAsLong();
        double minOrderSize = messageHelper.getMinOrderSize(message);

        double orderSizePrecision = messageHelper.getOrderSizePrecision(message);
        double makerCommission = messageHelper.getMakerCommission(message);
        double takerCommission = messageHelper.getTakerCommission(message);

        // Multiplier and calendar come from the configuration and are the same for every
        // instrument.
        double multiplier = config.currencyValues.multiplier;
        String calendar = config.currencyValues.calendar;

        String symbol = message.get(config.currencyMapping.symbol).getAsString();

        // The instrument type text must match an InstrumentType constant name exactly, or valueOf
        // throws.
        InstrumentType type = InstrumentType.valueOf(message.get(INSTRUMENT_TYPE).getAsString());

        content.put(CURRENCY_CODE, currency);
        content.put(CURRENCY_AN, currencyAlphanumeric);
        content.put(BASE_CURRENCY, baseCurrency);
        content.put(BASE_CURRENCY_AN, baseCurrencyAlphanumeric);
        content.put(TICK, Decimal64Utils.toDouble(tick));
        content.put(MINORDERSIZE, minOrderSize);
        content.put(ORDERSIZEPRECISION, orderSizePrecision);
        content.put(MAKERCOMMISSION, makerCommission);
        content.put(TAKERCOMMISSION, takerCommission);
        content.put(MULTIPLIER, multiplier);
        content.put(CALENDAR, calendar);

        content.put(SYMBOL, symbol);
        content.put(INSTRUMENT_TYPE, type);

        return content;
    }

    private Map<String, Object> getMainMessage(Map<String, Map<String, Object>> vendorsMap) {
        Map<String, Object> content = new HashMap<>();
        //any message from vendors

        Map<String, Object> sample = new HashMap<>();
        // The first entry in the map's iteration order is the sample for currency codes and
        // instrument type; since HashMap order is not fixed, those fields are taken to agree
        // across vendors.
        for (Map<String, Object> message : vendorsMap.values()) {
            sample = message;
            break;
        }

        for (Map.Entry<String, Map<String, Object>> message : vendorsMap.entrySet()) {
            Map<String, Object> value = message.getValue();
            String vendor = message.getKey();

            // For each vendor the main record gets a vendor-specific symbol field and a tradable
            // flag of true; remove takes the symbol out of the vendor map, so vendor records no
            // longer carry it.
            content.put(FieldsHelper.getSymbol(vendor), value.remove(SYMBOL));
            content.put(FieldsHelper.getTradable(vendor), true);
        }

        short currency = (short) sample.get(CURRENCY_CODE);
        short baseCurrency = (short) sample.get(BASE_CURRENCY);
        double multiplier = config.currencyValues.multiplier;
        String calendar = config.currencyValues.calendar;

        InstrumentType type = (InstrumentType) sample.get(INSTRUMENT_TYPE);

        content.put(CURRENCY_CODE, currency);
        content.put(BASE_CURRENCY, baseCurrency);
        content.put(MULTIPLIER, multiplier);
        content.put(CALENDAR, calendar);

        content.put(INSTRUMENT_TYPE, type);

        return content;
    }

    /**
     * Runs on each main record just before it is written. Configured vendors with no entry under
     * the symbol get tradable false, and the main tick becomes the largest vendor tick: vendor
     * ticks 0.01 and 0.5 give 0.5. With no vendor entries the tick stays at Integer.MIN_VALUE as a
     * double.
     */
    private void postProcessMainMessage(Map<String, Object> main, Map<String, Map<String, Object>> vendorsMap) {
        vendors.forEach(vendor ->{
            if (!vendorsMap.containsKey(vendor))
                main.put(FieldsHelper.getTradable(vendor), false);
        });

        double tick = Integer.MIN_VALUE;

        for (Map.Entry<String, Map<String, Object>> entry : vendorsMap.entrySet()) {
            // The empty key is the main record itself and is skipped so its own earlier tick takes
            // no part in the maximum.
            if (!entry.getKey().equals("")) {
                double current = (double) entry.getValue().get(TICK);
                if (current > tick) {
                    tick = current;
                }
            }
        }

        main.put(TICK, tick);
    }

    //endregion

    // region Old Data Save

    protected Map<String, Map<String, Map<String, Object>>> getDataAndClean(DXTickStream stream) {
        // Reads every record of the stream into symbol, vendor, field form, then clears the stream
        // so updateContent can rewrite it. A stored symbol such as "EURUSD.X" splits into symbol
        // "EURUSD" and vendor part "X", which is mapped through vendorMapping; a symbol without a
        // dot is the main record under the empty key.
        HashMap<String, Map<String, Map<String, Object>>> result = new HashMap<>();
        TickCursor cursor = null;

        try {
            cursor = db.select(Long.MIN_VALUE, new SelectionOptions(true, false), null, null, new TickStream[]{stream});

            while (cursor.next()) {
                RawMessage raw = (RawMessage) cursor.getMessage();
                String symbol = raw.getSymbol().toString();
                String[] parts = symbol.split("\\.");
                symbol = parts[0];
                String vendor = "";

                if (parts.length > 1) {
                    vendor = vendorMapping.get(parts[1], null);

                }

                Map<String, Map<String, Object>> messages = result.computeIfAbsent(symbol, k -> new HashMap<>());

                Map<String, Object> values = helper.getValues(raw);
                // The instrument type is kept beside the field values because sendVendorMessages
                // takes it out again to set it on the outgoing message.
                values.put(INSTRUMENT_TYPE, raw.getInstrumentType());

                messages.put(vendor, values);
            }

            // Clearing happens only after the cursor has read every record; the cursor is closed
            // in finally whether or not reading succeeds.
            stream.clear(new InstrumentIdentity[0]);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    // endregion

    // region Create Stream

    public DXTickStream createStream(String key) {
        // This generator only updates streams that already exist.
        throw new RuntimeException("Stream creation for SOR is not implemented.");
    }

    @Override
    public void updateSchema(DXTickStream stream) {
        // Adds the fields for the configured vendors to the stream's schema before the content is
        // rewritten.
        SchemaHelper.updateSORSecurity(stream, vendors);
    }

    // endregion

    // region Load Content
    @Override
    public void loadContent(DXTickStream stream) {}

    public void updateContent(DXTickStream stream, Map<String, Map<String, Map<String, Object>>> oldData) {
        // The merge must run first: it fills oldData with the fetched records and drops stale
        // ones, and the loop below writes exactly what then remains in oldData.
        updateOldData(oldData);
        RecordClassDescriptor descriptor = getExtendedCurrency(stream);

        // Raw loading lets RawMessage records built from field maps be sent with the looked-up
        // descriptor.
        LoadingOptions options = new LoadingOptions();
        options.setRaw(true);

        TickLoader loader = null;

        try {
            loader = stream.createLoader(options);

            for (Map.Entry<String, Map<String, Map<String, Object>>> e : oldData.entrySet()) {
                Map<String, Map<String, Object> > values = e.getValue();
                String symbol = e.getKey();

                Map<String, Object> mainMessage = values.get("");

                // A configured vendor with no record for this symbol after the merge is marked not
                // tradable in the main record.
                vendors.forEach(vendor ->{
                    Map<String, Object> message = values.get(vendor);
                    if (message == null) {
                        mainMessage.put(FieldsHelper.getTradable(vendor), false);
                    }
                });


                // Each vendor record and the main record go out as separate messages; the loader
                // is closed in finally.
                for (Map.Entry<String, Map<String, Object>> entry : values.entrySet()) {
                    sendVendorMessages(entry.getKey(), entry.getValue(), descriptor, values, symbol, loader);
                }
            }
        }
        finally {
            if (loader != null) {
                loader.close();
            }
        }
    }

    /**
     * Linear search by full type name; the first match wins.
     */
    private RecordClassDescriptor getExtendedCurrency(DXTickStream stream) {
        RecordClassDescriptor descriptor = null;

        for (RecordClassDescriptor desc : stream.getTypes()) {
            if (desc.getName().compareTo(EXTENDED_CURRENCY) == 0) {
                descriptor = desc;
                break;
            }
        }

        if (descriptor == null)
            throw new RuntimeException("There's no appropriate type.");

        return descriptor;
    }

    private void sendVendorMessages(String vendor, Map<String, Object> message, RecordClassDescriptor descriptor,
    Map<String, Map<String, Object>> values, String symbol, TickLoader loader) {
        RawMessage raw = new RawMessage();
        raw.type = descriptor;

        // The main record is finished by postProcessMainMessage and written under the bare symbol;
        // vendor records get the symbol plus "." plus the mapped vendor name, the form
        // getDataAndClean splits on.
        if (vendor.equals("")) {
            postProcessMainMessage(message, values);
            raw.setSymbol(symbol);
        }
        else
            raw.setSymbol(symbol + "." + vendorMapping.get(vendor, ""));

        // Every message is stamped with the current wall-clock time.
        raw.setTimeStampMs(System.currentTimeMillis());
        // The instrument type is removed from the map so setValues receives only schema fields.
        raw.setInstrumentType((InstrumentType) message.remove(INSTRUMENT_TYPE));

        helper.setValues(raw, message);
        loader.send(raw);
    }
    // endregion

    // region Update Old Data
    private void updateOldData(Map<String, Map<String, Map<String, Object>>> oldData) {
        // Per old symbol: if the server returned nothing for it, entries of configured vendors are
        // dropped, and the symbol goes too when only its main record, or nothing, is left; entries
        // of other vendors are kept. Otherwise configured vendors absent from the new data lose
        // their entries and each fetched entry, the main record included, replaces the old one.
        final Set<String> toRemove = new HashSet<>();

        oldData.forEach((symbol, oldMessages) -> {

            Map<String, Map<String, Object>> newMessages = data.get(symbol);
            if (newMessages == null) {
                //remove all information about vendors
                vendors.forEach(oldMessages::remove);

                //if we don't have information about symbol we should remove it from list
                if (oldMessages.isEmpty() ||oldMessages.size() == 1 && oldMessages.containsKey("") )
                    toRemove.add(symbol);
            }
            else {
                vendors.forEach(vendor ->{
                    if (!newMessages.containsKey(vendor))
                        oldMessages.remove(vendor);
                });

                newMessages.forEach(oldMessages::put);
                // Removing the symbol here leaves data holding only symbols the stream did not
                // have.
                data.remove(symbol);
            }
        });

        // Removal waits until the forEach over oldData has ended, because removing entries from a
        // HashMap inside its own forEach throws ConcurrentModificationException.
        toRemove.forEach(oldData::remove);

        // Only new symbols get the configured defaults, in vendor records and main record alike,
        // and putAll overwrites any field of the same name. Any instrument type other than FX or
        // FUTURE stops the whole update with an exception.
        data.forEach((symbol, newMessages) -> {
            newMessages.values()
            .forEach(message -> {
                if (message.get(INSTRUMENT_TYPE) == InstrumentType.FX) {
                    message.putAll(config.currencyDefaults);
                }
                else if (message.get(INSTRUMENT_TYPE) == InstrumentType.FUTURE) {
                    message.putAll(config.futureDefaults);
                }
                else {
                    throw new UnsupportedOperationException("generator is implemented only for currencies and futures");
                }
            });
        });

        // adds new symbols to old data
        oldData.putAll(data);
    }
    // endregion

    // region Create Or Update Stream
    public DXTickStream createOrUpdateStream(String key) {
        // Overrides the base version so a missing stream is an error instead of a call to
        // createStream.
        DXTickStream stream = db.getStream(key);

        if (stream == null) {
            //create stream
            throw new RuntimeException("creation of stream is not implemented, create stream with appropriate schema first");
        }
        else {
            //update stream
            return updateStream(stream);
        }
    }
    // endregion

    // region Main

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("First argument must be path to config file.");
            System.exit(1);
        }

        // Updates the stream keyed "securities"; try-with-resources closes the database and the
        // server client after the update.
        try (SORSecurityGenerator generator = SORSecurityGenerator.createInstance(args[0])) {
            generator.createOrUpdateStream("securities");
        } catch (RuntimeException e) {
            // The constructor's clients are not closed when it throws; exit ends their threads.
            e.printStackTrace();
            System.exit(1);
        }
    }
    // endregion

    // region Message Helper

    protected class MessageHelper {
        public double getMakerCommission(JsonObject message) {
            JsonElement makerCommission = message.get(config.currencyMapping.makerCommission);
            // A missing field yields NaN; otherwise the Decimal64 value is scaled by 100, so a
            // commission of 0.001 is stored as 0.1.
            return makerCommission == null ? Double.NaN : Decimal64Utils.toDouble(makerCommission.getAsLong()) * 100d;
        }

        public double getTakerCommission(JsonObject message) {
            JsonElement takerCommission = message.get(config.currencyMapping.takerCommission);
            return takerCommission == null ? Double.NaN : Decimal64Utils.toDouble(takerCommission.getAsLong()) * 100d;
        }

        public double getMinOrderSize(JsonObject message) {
            JsonElement minOrderSize = message.get(config.currencyMapping.minOrderSize);
            // A missing field yields NaN; otherwise the Decimal64 value is returned as a double
            // unchanged.
            return minOrderSize == null ? Double.NaN : Decimal64Utils.toDouble(minOrderSize.getAsLong());
        }

        public double getOrderSizePrecision(JsonObject message) {
            JsonElement orderSizePrecision = message.get(config.currencyMapping.orderSizePrecision);
            // The precision is the number of decimal places of the size step: a step of 0.01 gives
            // -log10(0.01) = 2. A step of 1 gives -0.0, which equals 0d and is replaced by plain 0
            // so no negative sign is stored.
            double temp = orderSizePrecision == null ? Double.NaN
                    : -Math.log10(Decimal64Utils.toDouble(orderSizePrecision.getAsLong()));
            return temp == 0d ? 0d: temp;
        }
    }
    // endregion
}
