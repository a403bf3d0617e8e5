/*
 * Tests SMServerClient's queries and error mapping against the test server. Also covers URL
 * encoding of query values, a 404 reply with no body, and SafeSMInfoSource, which returns empty
 * arrays where the client would throw.
 */
package lansaren.securitymaster.smserv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import lansaren.securitymaster.config.ServerConfig;
import lansaren.securitymaster.utils.Filter;
import lansaren.securitymaster.utils.smserv.DataEncoding;
import lansaren.securitymaster.utils.smserv.SMServerClient;
import lansaren.securitymaster.utils.smserv.SafeSMInfoSource;
import lansaren.securitymaster.utils.smserv.exceptions.RequestFailedException;
import lansaren.securitymaster.utils.smserv.exceptions.TemporaryRequestFailure;
import lansaren.securitymaster.utils.smserv.exceptions.UnknownSymbolException;
import lansaren.securitymaster.utils.smserv.exceptions.UnknownVendorException;
import lansaren.util.collections.generated.ObjectToObjectHashMap;

import java.net.InetSocketAddress;

import org.junit.Test;

// Tests SMServerClient and SafeSMInfoSource against the security-master server stand-in.
public class SMServerClientTest extends ServerTestBase {

    @Test
    public void clientAnswersQueriesAndThrows() throws Exception {
        try (SMServerClient client = new SMServerClient(serverConfig())) {
            assertEquals(3, client.getVendors().size());
            // A filter key with several values matches any of them, so USD or EUR gives 2 rows.
            assertEquals(2, client.getCurrencyInfo(new Filter().put("symbol", "USD", "EUR")).size());
            // Counts the rows across all vendors for both symbols: 3 in all.
            assertEquals(3, client.getSymbols(new String[]{"EUR/USD", "ETH/USD"}).size());
            // getSymbol returns a JSON array of the vendor's rows; Kraken trades BTC/USD under
            // XBT/USD.
            assertEquals("XBT/USD", client.getSymbol("KRAKEN", "BTC/USD").get(0).getAsJsonObject()
                .get("vendorTradingSecurity").getAsString());
            ObjectToObjectHashMap<String, String> query = new ObjectToObjectHashMap<>();
            query.put("instrumentType", "FUTURE");
            // getInstruments takes free-form query pairs; FUTURE with native encoding yields 2
            // instruments.
            assertEquals(2, client.getInstruments(query, DataEncoding.NATIVE).size());

            // A vendor the server does not know raises UnknownVendorException, which carries the
            // name.
            UnknownVendorException vendor = assertThrows(UnknownVendorException.class, () -> client.getSymbols("NOPE"));
            assertEquals("NOPE", vendor.getVendor());
            // A known vendor without the symbol raises UnknownSymbolException, which carries both
            // names.
            UnknownSymbolException symbol = assertThrows(UnknownSymbolException.class,
                () -> client.getSymbol("KRAKEN", "LTC/USD"));
            assertEquals("KRAKEN", symbol.getVendor());
            assertEquals("LTC/USD", symbol.getSymbol());
            server.close();
            // With the server gone, the failure is reported as a TemporaryRequestFailure.
            assertThrows(TemporaryRequestFailure.class, client::getVendors);
        }
    }

    @Test
    public void queryValuesAreEncoded() throws Exception {
        // Puts an & in a symbol; left unencoded, it would split the query string.
        replaceInData("symbols.json", "\"symbol\": \"BTC/USD\", \"vendorName\": \"KRAKEN\"",
            "\"symbol\": \"BTC&USD\", \"vendorName\": \"KRAKEN\"");
        try (SMServerClient client = new SMServerClient(serverConfig())) {
            assertEquals(1, client.getSymbol("KRAKEN", "BTC&USD").size());
            // The values are joined with commas and encoded; A+B matches nothing, so only BTC&USD
            // is found.
            assertEquals(1, client.getSymbols(new Filter().put("symbol", "BTC&USD", "A+B")).size());
        }
    }

    @Test
    public void notFoundWithEmptyBodyFailsTheRequest() throws Exception {
        // Port 0 lets the system choose a free port, and every path answers 404 with no body.
        HttpServer empty = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        empty.start();
        ServerConfig config = serverConfig();
        config.url = "localhost:" + empty.getAddress().getPort();
        try (SMServerClient client = new SMServerClient(config)) {
            // A 404 with no body is expected to give RequestFailedException rather than an unknown
            // vendor or symbol error.
            assertThrows(RequestFailedException.class, client::getVendors);
        } finally {
            // Stopped in finally so that a failed assertion does not leave this server running.
            empty.stop(0);
        }
    }

    @Test
    public void safeSourceGivesEmptyArrayInsteadOfThrowing() throws Exception {
        try (SafeSMInfoSource source = new SafeSMInfoSource(new SMServerClient(serverConfig()))) {
            assertEquals(3, source.getVendors().size());
            // An unknown vendor and an unknown symbol give empty arrays instead of exceptions.
            assertEquals(0, source.getSymbols("NOPE").size());
            assertEquals(0, source.getSymbol("KRAKEN", "LTC/USD").size());
            server.close();
            // A lost server also gives an empty array.
            assertEquals(0, source.getVendors().size());
        }
    }
}
