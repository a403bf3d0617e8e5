/*
 * Checks how GeneratorConfiguration reads a JSON file. Missing query keys and mapping fields get
 * default values, given ones are kept, and getQuery joins each list into one comma-separated
 * value. Each test writes its JSON into a fresh temporary file and loads it by path.
 */
package lansaren.securitymaster.utils.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class GeneratorConfigurationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GeneratorConfiguration load(String json) throws Exception {
        Path file = tmp.newFile().toPath();
        Files.write(file, json.getBytes());
        return GeneratorConfiguration.getConfig(file.toString());
    }

    @Test
    public void validateAddsDefaultsAndQueryJoinsLists() throws Exception {
        // Only vendorName is given in the query, so instrumentType and vendorStatus must come from
        // the defaults.
        GeneratorConfiguration config = load("{\"timebase\":\"dxtick://localhost:8011\",\"vendors\":[\"KRAKEN\"],"
                + "\"query\":{\"vendorName\":[\"KRAKEN\",\"BITMEX\"]}}");
        assertEquals(Arrays.asList("FX", "FUTURE"), config.query.get("instrumentType"));
        assertEquals(Collections.singletonList("LISTED"), config.query.get("vendorStatus"));
        // Lists are joined with commas in their given order, with no spaces.
        assertEquals("KRAKEN,BITMEX", config.getQuery().get("vendorName", null));
        assertEquals("FX,FUTURE", config.getQuery().get("instrumentType", null));
        assertEquals("pluginID", config.commonMapping.vendorId);
    }

    @Test
    public void givenValuesAreKept() throws Exception {
        GeneratorConfiguration config = load("{\"query\":{\"instrumentType\":[\"FX\"],\"vendorStatus\":[\"DELISTED\"]},"
                + "\"currencyMapping\":{\"tick\":\"pricePrecision\"}}");
        assertEquals("FX", config.getQuery().get("instrumentType", null));
        assertEquals("DELISTED", config.getQuery().get("vendorStatus", null));
        assertEquals("pricePrecision", config.currencyMapping.tick);
        // symbol was not in the JSON, so it keeps its default while tick takes the given value.
        assertEquals("vendorTradingSecurity", config.currencyMapping.symbol);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesUnsupportedInstrumentType() throws Exception {
        // One unsupported entry is enough to make loading throw, even next to a supported one.
        load("{\"query\":{\"instrumentType\":[\"FX\",\"OPTION\"]}}");
    }
}
