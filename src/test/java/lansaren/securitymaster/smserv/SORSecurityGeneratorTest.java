/*
 * Tests SORSecurityGenerator, which needs a securities stream with the ExtendedCurrency schema to
 * exist beforehand. Without the stream the program exits with an error. With it, each symbol gets
 * a main record plus one record per vendor that lists it.
 */
package lansaren.securitymaster.smserv;

import static org.junit.Assert.assertEquals;

import lansaren.qsrv.hf.pub.md.DataField;
import lansaren.qsrv.hf.pub.md.FloatDataType;
import lansaren.qsrv.hf.pub.md.IntegerDataType;
import lansaren.qsrv.hf.pub.md.Introspector;
import lansaren.qsrv.hf.pub.md.NonStaticDataField;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.qsrv.hf.pub.md.VarcharDataType;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.StreamOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamScope;
import lansaren.securitymaster.utils.SORSecurityGenerator;
import lansaren.timebase.api.messages.securities.GenericInstrument;

import java.util.Map;
import java.util.Set;

import org.junit.Test;

// Runs SORSecurityGenerator against the security-master server stand-in, on a "securities" stream
// made through the tick database stand-in's API as the other system would make it.
public class SORSecurityGeneratorTest extends GeneratorTestBase {
    /**
     * Class name given to the stream's only record descriptor; main records carry it as $type.
     */
    private static final String EXTENDED_CURRENCY = "lansaren.mfsc.messages.ExtendedCurrency";

    @Test
    public void needsTheStreamFirst() throws Exception {
        // No stream is created first, so the program must end with status 1 and this message.
        assertFailsWith(SORSecurityGenerator.class, config("\"KRAKEN\"", ""), "create stream with appropriate schema first");
    }

    @Test
    public void writesMainAndVendorRecords() throws Exception {
        createSorStream();
        // The query keeps only FX instruments, so futures are left out.
        SORSecurityGenerator.main(config("\"KRAKEN\", \"BITFINEX\"", ", \"query\": {\"instrumentType\": [\"FX\"]}"));
        Map<String, Map<String, Object>> records = readSecurities();
        // Vendor records are named symbol.VENDOR; ETH/USD has no Bitfinex record.
        assertEquals(Set.of("EUR/USD", "EUR/USD.KRAKEN", "EUR/USD.BITFINEX", "BTC/USD", "BTC/USD.KRAKEN",
            "BTC/USD.BITFINEX", "ETH/USD", "ETH/USD.KRAKEN"), records.keySet());
        Map<String, Object> main = records.get("EUR/USD");
        assertEquals(EXTENDED_CURRENCY, main.get("$type"));
        assertEquals("EUR/USD", main.get("krakenSymbol"));
        assertEquals("tEURUSD", main.get("bitfinexSymbol"));
        // Each vendor record keeps its own tick: 1e-5 for Kraken and 1e-4 for Bitfinex.
        assertEquals(1e-5, (double) records.get("EUR/USD.KRAKEN").get("tick"), 0);
        assertEquals(1e-4, (double) records.get("EUR/USD.BITFINEX").get("tick"), 0);
        // The main record's tick is expected to equal Bitfinex's coarser 1e-4, not Kraken's 1e-5.
        assertEquals(1e-4, (double) main.get("tick"), 0);
        assertEquals(0.16, (double) records.get("EUR/USD.KRAKEN").get("makerCommission"), 1e-12);
        // ETH/USD is not tradable on Bitfinex, matching its missing Bitfinex record.
        assertEquals(false, records.get("ETH/USD").get("bitfinexTradable"));
    }

    private static void createSorStream() throws Exception {
        // The new class takes GenericInstrument's descriptor as its parent and adds the fields
        // below.
        RecordClassDescriptor instrument =
            (RecordClassDescriptor) Introspector.introspectSingleClass(GenericInstrument.class);
        FloatDataType number = new FloatDataType(FloatDataType.ENCODING_FIXED_DOUBLE, true);
        DataField[] fields = {
            new NonStaticDataField("baseCurrency", "Base currency", new IntegerDataType("INT16", true)),
            new NonStaticDataField("baseCurrencyAlphanumeric", "Base currency code",
                new VarcharDataType("UTF8", true, false)),
            new NonStaticDataField("tick", "Tick", number),
            new NonStaticDataField("minOrderSize", "Min order size", number),
            new NonStaticDataField("orderSizePrecision", "Order size precision", number),
            new NonStaticDataField("makerCommission", "Maker commission", number),
            new NonStaticDataField("takerCommission", "Taker commission", number)};
        // A durable stream keyed securities, with an empty description.
        StreamOptions options = new StreamOptions(StreamScope.DURABLE, "securities", "", 1);
        // Polymorphic, with ExtendedCurrency as its single class.
        options.setPolymorphic(new RecordClassDescriptor(EXTENDED_CURRENCY, "Extended currency", false,
            instrument, fields));
        // Opened writable, unlike the readers, because it creates a stream.
        try (DXTickDB db = openDatabase(false)) {
            db.createStream("securities", options);
        }
    }
}
