/*
 * Runs DefaultSecurityGenerator twice on the same tick database folder. The second run must add
 * newly listed securities to the existing securities stream and keep records that are no longer in
 * the vendor data. A second test checks that an empty vendor list makes the program exit with an
 * error.
 */
package lansaren.securitymaster.smserv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import lansaren.securitymaster.utils.DefaultSecurityGenerator;

import java.util.Map;
import java.util.Set;

import org.junit.Test;

// Runs DefaultSecurityGenerator against the server and tick database stand-ins.
public class DefaultSecurityGeneratorTest extends GeneratorTestBase {
    /**
     * Package of the generated message classes, as stored under $type.
     */
    private static final String PACKAGE = "lansaren.timebase.api.messages.securities.";

    @Test
    public void createsThenUpdatesInPlace() throws Exception {
        // The vendor names go inside the JSON array; the extra members give defaults for new
        // currency and future records.
        String[] args = config("\"KRAKEN\", \"BITFINEX\", \"CRYPTOFACILITIES\"", ", \"currencyDefaults\": "
            + "{\"calendar\": \"CUR-DEF\"}, \"futureDefaults\": {\"calendar\": \"FUT-DEF\", \"multiplier\": 5}");
        DefaultSecurityGenerator.main(args);
        Map<String, Map<String, Object>> first = readSecurities();
        assertEquals(Set.of("EUR/USD", "BTC/USD", "ETH/USD", "BTCUSD-JUN27", "ETHUSD-JUN27"), first.keySet());
        Map<String, Object> btc = first.get("BTC/USD");
        assertEquals(PACKAGE + "Currency", btc.get("$type"));
        // Per-vendor fields carry the vendor's own name for the pair, so Kraken's XBT/USD belongs
        // to BTC/USD.
        assertEquals("XBT/USD", btc.get("krakenSymbol"));
        assertEquals("tBTCUSD", btc.get("bitfinexSymbolFeed"));
        assertEquals(true, btc.get("bitfinexTradable"));
        // BTC/USD is expected to be tradable on Bitfinex but not on CryptoFacilities.
        assertEquals(false, btc.get("cryptofacilitiesTradable"));
        assertEquals(1.0, (double) btc.get("tick"), 0);
        Map<String, Object> future = first.get("BTCUSD-JUN27");
        assertEquals(PACKAGE + "Future", future.get("$type"));
        assertEquals("BTCUSD", future.get("rootSymbol"));
        assertEquals("FI_XBTUSD_270625", future.get("cryptofacilitiesSymbol"));

        // Relisting a symbol and renaming a future in the server data give the second run one new
        // currency, LTC/USD, and one new future, ETHUSD-SEP27.
        replaceInData("symbols.json", "\"DELISTED\"", "\"LISTED\"");
        replaceInData("symbols.json", "\"ETHUSD-JUN27\"", "\"ETHUSD-SEP27\"");
        DefaultSecurityGenerator.main(args);
        Map<String, Map<String, Object>> second = readSecurities();
        Map<String, Object> ltc = second.get("LTC/USD");
        assertEquals(true, ltc.get("bitfinexTradable"));
        assertEquals(false, ltc.get("krakenTradable"));
        assertEquals("CUR-DEF", ltc.get("calendar"));
        // New records take their calendar, and for futures the multiplier, from the defaults in
        // the config.
        Map<String, Object> added = second.get("ETHUSD-SEP27");
        assertEquals("FUT-DEF", added.get("calendar"));
        assertEquals(5.0, (double) added.get("multiplier"), 0);
        // The old future is kept: 5 first-run records plus LTC/USD plus ETHUSD-SEP27 makes 7.
        assertEquals("ETHUSD", second.get("ETHUSD-JUN27").get("rootSymbol"));
        assertEquals(7, second.size());
        // All records still go to a single stream named securities.
        assertArrayEquals(new String[]{"securities"}, streamKeys());
    }

    @Test
    public void emptyVendorListEndsWithError() throws Exception {
        // Empty strings write "vendors": [], and the program runs in its own JVM because it ends
        // with exit status 1.
        assertFailsWith(DefaultSecurityGenerator.class, config("", ""), "list of vendors should be not empty");
    }
}
