/*
 * Loads generator settings from a JSON file or class-path resource with Gson, then validates them
 * before returning. The mapping classes hold the JSON attribute names to read from vendor records,
 * and the value classes hold fixed defaults. The query map holds the filter values. validate fills
 * in the default instrument types and status and rejects unsupported types. getQuery then flattens
 * the map into comma-joined strings.
 */
package lansaren.securitymaster.utils.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.util.collections.generated.ObjectToObjectHashMap;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Gson builds this and its static nested classes through their no-arg constructors, so any key
 * missing from the JSON keeps the default set below.
 */
public class GeneratorConfiguration {

    /**
     * Used by checkAndUpdateInstrumentType to report each unsupported instrument type before it
     * throws.
     */
    private static final Log LOGGER = LogFactory.getLog(GeneratorConfiguration.class);//for validation

    public String protocol;
    public String wsUrl;
    public String timebase;
    public CommonMapping commonMapping = new CommonMapping();
    public CurrencyMapping currencyMapping = new CurrencyMapping();
    public FutureMapping futureMapping = new FutureMapping();

    public CurrencyValues currencyValues = new CurrencyValues();
    public FutureValues futureValues = new FutureValues();

    public Set<String> vendors = new HashSet<>();

    /**
     * Maps a query attribute to its accepted values; validate adds "instrumentType" and
     * "vendorStatus" entries when they are absent or empty.
     */
    public Map<String, List<String>> query = new HashMap<>();

    public Map<String, Object> currencyDefaults = new HashMap<>();

    public Map<String, Object> futureDefaults = new HashMap<>();

    public boolean excludeSlash = false;

    /**
     * Each field holds the name of an attribute in a vendor record, not a value; the JSON can
     * rename any of them.
     */
    public static class CurrencyMapping {
        public String symbol = "vendorTradingSecurity"; //vendor security
        public String symbolFeed = "vendorFeedSecurity";

        public String currencyCode = "currencyCode";
        public String currencyAlphanumeric = "currencyAlphanumeric";
        public String baseCurrency = "baseCurrency";
        public String baseCurrencyAlphanumeric = "baseCurrencyAlphanumeric";

        public String tick = "orderPricePrecision";
        public String minOrderSize = "minOrderSize";
        public String orderSizePrecision = "orderSizePrecision";
        public String makerCommission = "makerCommission";
        public String takerCommission = "takerCommission";
    }

    public static class FutureMapping {
        public String currencyCode = "currencyCode";
        public String currencyAlphanumeric = "currencyAlphanumeric";
        public String rootSymbol = "rootSymbol";
        public String expirationDate = "expirationDate";
        public String firstTraded = "firstTradedDate";
        public String lastTraded = "lastTradedDate";

        /**
         * This getter and getCurrencyAlphanumeric treat their attributes as required: an absent
         * attribute makes cur.get return null, so the call throws NullPointerException.
         */
        public short getCurrencyCode(JsonObject cur) {
            return cur.get(currencyCode).getAsShort();
        }

        public String getCurrencyAlphanumeric(JsonObject cur) {
            return cur.get(currencyAlphanumeric).getAsString();
        }

        public String getRootSymbol(JsonObject cur) {
            return getStringOrNull(cur, rootSymbol);
        }

        public long getExpirationDate(JsonObject cur) {
            return getDateOrNull(cur, expirationDate);
        }

        public long getFirstTraded(JsonObject cur) {
            return getDateOrNull(cur, firstTraded);
        }

        public long getLastTraded(JsonObject cur) {
            return getDateOrNull(cur, lastTraded);
        }

        /**
         * Returns Long.MIN_VALUE, not null, when the attribute is absent, because the result is a
         * primitive long; callers must test for that marker.
         */
        private long getDateOrNull(JsonObject cur, String attr) {
            JsonElement el = cur.get(attr);
            return (el == null ? Long.MIN_VALUE : el.getAsLong());
        }

        private String getStringOrNull(JsonObject cur, String attr) {
            JsonElement el = cur.get(attr);
            return (el == null ? null : el.getAsString());
        }
    }

    public static class CommonMapping {
        public String vendorId = "pluginID";
        public String vendorName = "vendorName";
    }

    /**
     * A config that omits these keeps multiplier 1.0 and calendar "365D"; FutureValues has the
     * same defaults.
     */
    public static class CurrencyValues {
        public double multiplier = 1.0;
        public String calendar = "365D";
    }

    public static class FutureValues {
        public double multiplier = 1.0;
        public String calendar = "365D";
    }

    /**
     * Reads and parses the file, then validates it in place. An IOException is wrapped in
     * RuntimeException. The IllegalArgumentException from validate is not caught, so it reaches
     * the caller.
     */
    public static GeneratorConfiguration getConfig(String configPath) {

        Gson g = new Gson();

        Path path = Paths.get(configPath);

        try (FileReader fr = new FileReader(path.toFile())) {
            GeneratorConfiguration cfg = g.fromJson(fr, GeneratorConfiguration.class);

            cfg.validate();

            return cfg;

        } catch (IOException exc) {
            throw new RuntimeException(exc);
        }

    }

    /**
     * A missing resource makes getResourceAsStream return null, so requireNonNull throws
     * NullPointerException before any parsing starts.
     */
    public static GeneratorConfiguration getFromResources(String resourceName) {

        Gson g = new Gson();

        ClassLoader cl = GeneratorConfiguration.class.getClassLoader();

        InputStream is = cl.getResourceAsStream(resourceName);

        try (InputStreamReader isr = new InputStreamReader(Objects.requireNonNull(is))) {
            GeneratorConfiguration cfg = g.fromJson(isr, GeneratorConfiguration.class);
            cfg.validate();

            return cfg;
        } catch (IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Builds a new map on each call; for example, "instrumentType" -> ["FX","FUTURE"] becomes
     * "instrumentType" -> "FX,FUTURE".
     */
    public ObjectToObjectHashMap<String, String> getQuery() {

        ObjectToObjectHashMap<String, String> res = new ObjectToObjectHashMap<>();

        if (query != null && !query.isEmpty()) {
            query.forEach((attr, list) -> res.put(attr, String.join(",", list)));
        }

        return res;
    }

    /**
     * Mutates query; the type check runs first, so an unsupported type throws before the
     * vendorStatus default is added.
     */
    public void validate() throws IllegalArgumentException {
        checkAndUpdateInstrumentType();
        addStatus();
    }

    private void checkAndUpdateInstrumentType() throws IllegalArgumentException {
        // computeIfAbsent stores the new list in query, so the defaults added to it below are kept
        // in the map.
        List<String> instrumentType = query.computeIfAbsent("instrumentType", k -> new ArrayList<>());
        if (instrumentType.size() == 0) {
            instrumentType.add("FX");
            instrumentType.add("FUTURE");
        } else {
            boolean error = false;
            // Checks every value before throwing, so every unsupported entry is logged; the match
            // is case-sensitive, so "fx" is rejected.
            for (String s : instrumentType) {
                if (!s.equals("FX") && !s.equals("FUTURE")) {
                    LOGGER.error("%s instruments aren't supported.").with(s);
                    error = true;
                }
            }
            if (error)
                throw new IllegalArgumentException();
        }
    }

    private void addStatus() {
        // Adds "LISTED" only when the status list is absent or empty; values that are already
        // given stay as they are.
        List<String> status = query.computeIfAbsent("vendorStatus", k -> new ArrayList<>());
        if (status.size() == 0)
            status.add("LISTED");
    }

}
