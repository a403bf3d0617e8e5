/*
 * Tests JsonMessagesParser and the Gson type adapters for instruments, fees and margin levels.
 * Vendor, currency and event JSON map field by field onto message objects. Instrument arrays are
 * read through the $type property, which picks the concrete class of each element. The last test
 * builds its own Gson with the adapter classes to check how $type is resolved and which types give
 * null.
 */
package lansaren.securitymaster.utils.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import lansaren.securitymaster.messages.CryptoFacilitiesMarginLevel;
import lansaren.securitymaster.messages.CryptoFacilitiesMarginLevelInfo;
import lansaren.securitymaster.messages.CurrencyMessage;
import lansaren.securitymaster.messages.EventMessage;
import lansaren.securitymaster.messages.KrakenCurrency;
import lansaren.securitymaster.messages.KrakenFees;
import lansaren.securitymaster.messages.KrakenFeesInfo;
import lansaren.securitymaster.messages.VendorMessage;
import lansaren.securitymaster.utils.SMUtils;
import lansaren.securitymaster.utils.json.adapters.CryptoFacilitiesMarginLevelAdapter;
import lansaren.securitymaster.utils.json.adapters.KrakenFeesAdapter;
import lansaren.timebase.api.messages.securities.Currency;
import lansaren.timebase.api.messages.securities.Future;
import lansaren.timebase.api.messages.securities.GenericInstrument;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JsonMessagesParserTest {
    private final JsonMessagesParser parser = new JsonMessagesParser();

    /**
     * The input must be a JSON array at the top level, otherwise getAsJsonArray throws.
     */
    private static JsonArray array(String json) {
        return JsonParser.parseString(json).getAsJsonArray();
    }

    @Test
    public void parsesVendorsCurrenciesAndEvents() {
        VendorMessage vendor = parser.getVendorsArray(array("[{\"symbol\":\"KRAKEN\",\"pluginID\":\"kraken\",\"active\":true}]")).get(0);
        assertEquals("KRAKEN", vendor.getSymbol().toString());
        assertTrue(vendor.isActive());

        CurrencyMessage currency = parser.getCurrencyInfo(array("[{\"symbol\":\"USD\",\"numericCode\":840,\"deleted\":true}]")).get(0);
        assertEquals("USD", currency.getSymbol().toString());
        assertEquals(840, currency.getNumericCode());
        assertTrue(currency.isDeleted());

        // The binary securities field is split by SMUtils into separate symbols; this input must
        // give exactly two.
        EventMessage event = parser.getEvent("{\"symbol\":\"update\",\"sequenceNumber\":7,\"securitiesBinary\":[65,59,66,67]}");
        assertEquals(7, event.getSequenceNumber());
        assertArrayEquals(new String[]{"A", "BC"}, SMUtils.getSecuritiesArray(event));
        // With no securities field at all, getSecurities returns null rather than an empty value.
        assertNull(SMUtils.getSecurities(parser.getEvent("{\"sequenceNumber\":8}")));
    }

    @Test
    public void instrumentsComeBackAsTheirType() {
        // Each element names its full class in $type, so one array can mix the base instrument
        // types with a vendor-specific one.
        String text = "["
                + "{\"$type\":\"lansaren.timebase.api.messages.securities.Currency\",\"symbol\":\"EUR/USD\",\"currencyCode\":840,\"baseCurrency\":978,\"tick\":0.01},"
                + "{\"$type\":\"lansaren.timebase.api.messages.securities.Future\",\"symbol\":\"ESZ6\",\"rootSymbol\":\"ES\",\"expirationDate\":1800000000000},"
                + "{\"$type\":\"lansaren.securitymaster.messages.KrakenCurrency\",\"symbol\":\"XBT/USD\",\"baseCurrencyAlphanumeric\":\"XBT\"}]";
        List<GenericInstrument> instruments = parser.getInstruments(array(text));

        Currency currency = (Currency) instruments.get(0);
        // Checks the exact class, so a subclass of Currency would fail here.
        assertEquals(Currency.class, currency.getClass());
        assertEquals(840, currency.getCurrencyCode());
        assertEquals(0.01, currency.getTick(), 0);
        Future future = (Future) instruments.get(1);
        assertEquals("ES", future.getRootSymbol().toString());
        assertEquals(1800000000000L, future.getExpirationDate());
        KrakenCurrency kraken = (KrakenCurrency) instruments.get(2);
        assertEquals("XBT", kraken.getBaseCurrencyAlphanumeric().toString());

        // getInstrumentInstance takes the first element only, and an empty array gives null.
        assertEquals("EUR/USD", parser.getInstrumentInstance(array(text)).getSymbol().toString());
        assertNull(parser.getInstrumentInstance(new JsonArray()));
    }

    @Test
    public void adaptersGiveTheirClasses() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(GenericInstrument.class, new InfoAdapter<GenericInstrument>())
                .registerTypeAdapter(KrakenFeesInfo.class, new KrakenFeesAdapter())
                .registerTypeAdapter(CryptoFacilitiesMarginLevelInfo.class, new CryptoFacilitiesMarginLevelAdapter())
                .create();
        // A $type that is not a full class name can still resolve; this one gives a Currency, as
        // the cast and the tick value show.
        GenericInstrument bySuffix = gson.fromJson("{\"$type\":\"vendor.SpotCurrency\",\"tick\":0.5}", GenericInstrument.class);
        assertEquals(0.5, ((Currency) bySuffix).getTick(), 0);
        assertEquals(Future.class, gson.fromJson("{\"$type\":\"" + Future.class.getName() + "\"}", GenericInstrument.class).getClass());
        // An unknown $type, or a class that is not a GenericInstrument, gives null instead of an
        // exception.
        assertNull(gson.fromJson("{\"$type\":\"vendor.Unknown\"}", GenericInstrument.class));
        assertNull(gson.fromJson("{\"$type\":\"" + VendorMessage.class.getName() + "\"}", GenericInstrument.class));

        // Even an empty object comes back as the concrete class each adapter builds.
        assertEquals(KrakenFees.class, gson.fromJson("{}", KrakenFeesInfo.class).getClass());
        assertEquals(CryptoFacilitiesMarginLevel.class, gson.fromJson("{}", CryptoFacilitiesMarginLevelInfo.class).getClass());
    }
}
