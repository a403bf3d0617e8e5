/*
 * Checks the server URLs that ApiConfiguration builds from its configuration file. Also checks
 * that the gateway.url and gateway.protocol system properties replace the file's host and scheme.
 */
package lansaren.securitymaster.config;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ApiConfigurationTest {
    @After
    public void clearOverrides() {
        // Both properties are global to the JVM, so they are cleared here to keep an override from
        // leaking into the other test.
        System.clearProperty("gateway.url");
        System.clearProperty("gateway.protocol");
    }

    @Test
    public void buildsUrlsFromConfigYaml() {
        ServerConfig config = ApiConfiguration.getConfig().smServer;
        assertEquals("http://localhost:8080/api/v1/vendors/KRAKEN/symbols", config.getSymbols("KRAKEN"));
        assertEquals("http://localhost:8080/api/v1/vendors/KRAKEN/currencies", config.getCurrencies("KRAKEN"));
        // Event URLs use the ws scheme and carry the start point as a timestamp or sequenceNumber
        // query parameter, with the native data encoding.
        assertEquals("ws://localhost:8080/ws/v1/events?timestamp=5&@dataEncoding=NATIVE", config.getEvents(5));
        assertEquals("ws://localhost:8080/ws/v1/events?sequenceNumber=5&@dataEncoding=NATIVE", config.getEventsWithSequence(5));
    }

    @Test
    public void systemPropertiesOverrideTheFile() {
        // The properties are set before getConfig is called, so the URL below is expected to use
        // host sm.example:9000 and scheme https.
        System.setProperty("gateway.url", "sm.example:9000");
        System.setProperty("gateway.protocol", "https");
        ServerConfig config = ApiConfiguration.getConfig().smServer;
        assertEquals("https://sm.example:9000/api/v1/currencyInfo", config.getCurrencyInfo());
    }
}
