/*
 * Tests the DataValidator command-line program end to end. Each test fills a tick database kept
 * under a temporary folder named by the timebase.stub.dir property, then runs the validator in a
 * separate Java process and reads the single report file it writes. The exit code tells a pass (0)
 * from a failure (1), and the assertions look for exact lines of the report text. Messages get
 * rising timestamps from the shared time counter, so their order follows the order of the load
 * calls.
 */
package lansaren.securitymaster.utils;

import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.LoadingOptions;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.qsrv.hf.tickdb.pub.TickLoader;
import lansaren.securitymaster.JavaProcess;
import lansaren.securitymaster.messages.CurrencyMappingMessage;
import lansaren.securitymaster.messages.CurrencyMessage;
import lansaren.securitymaster.messages.EventMessage;
import lansaren.securitymaster.messages.KrakenCurrency;
import lansaren.securitymaster.messages.VendorMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DataValidatorTest {
    /**
     * Used both here and by the child process; validate passes the same timebase.stub.dir to the
     * child with a -D option.
     */
    private static final String URL = "dxtick://localhost:8011";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dbDir;
    /**
     * Timestamp counter in milliseconds; load increments it once per message, so timestamps never
     * repeat within a test, even across streams.
     */
    private long time = 1000;

    @Before
    public void setUp() throws Exception {
        dbDir = tmp.newFolder("tb");
        // Set before any database is opened in the test; tearDown clears it so later tests in the
        // same JVM do not see it.
        System.setProperty("timebase.stub.dir", dbDir.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("timebase.stub.dir");
    }

    private String validate(int expectedStatus) throws Exception {
        File out = new File(tmp.getRoot(), "reports");
        // The validator runs in its own process, so the folder must travel as a JVM option; the
        // property set in setUp only affects this JVM.
        JavaProcess run = JavaProcess.run(Collections.singletonList("-Dtimebase.stub.dir=" + dbDir), DataValidator.class,
                "-db", URL, "-out", out.getPath());
        // The process output is the assertion message, so a wrong exit code shows what the
        // validator printed.
        assertEquals(run.output, expectedStatus, run.exitCode);
        // Exactly one report is expected, matched by its name pattern; the reports folder is new
        // for each test because the temporary folder is.
        File[] reports = out.listFiles((dir, name) -> name.matches("validation-report-.*\\.txt"));
        assertEquals(1, reports.length);
        return new String(Files.readAllBytes(reports[0].toPath()));
    }

    private void load(DXTickDB db, String key, InstrumentMessage... messages) {
        // LoadingOptions(false) loads typed messages, not raw ones; the loader is closed before
        // load returns, and so before the validator runs.
        try (TickLoader loader = db.getStream(key).createLoader(new LoadingOptions(false))) {
            for (InstrumentMessage message : messages) {
                // Example: the first message of a test gets 1000 and the next gets 1001, whatever
                // stream they go to.
                message.setTimeStampMs(time++);
                loader.send(message);
            }
        }
    }

    private static VendorMessage vendor(String symbol, boolean active) {
        VendorMessage message = new VendorMessage();
        message.setSymbol(symbol);
        message.setActive(active);
        return message;
    }

    private static CurrencyMessage currency(String symbol, int code, boolean deleted) {
        CurrencyMessage message = new CurrencyMessage();
        message.setSymbol(symbol);
        // The cast keeps only 16 bits; every code used here fits.
        message.setNumericCode((short) code);
        message.setDeleted(deleted);
        return message;
    }

    private static CurrencyMappingMessage mapping(String symbol, String currency) {
        CurrencyMappingMessage message = new CurrencyMappingMessage();
        message.setSymbol(symbol);
        message.setCurrency(currency);
        return message;
    }

    private static EventMessage event(long sequenceNumber) {
        EventMessage message = new EventMessage();
        message.setSymbol("event" + sequenceNumber);
        message.setSequenceNumber(sequenceNumber);
        return message;
    }

    private static KrakenCurrency security(String symbol) {
        KrakenCurrency message = new KrakenCurrency();
        message.setSymbol(symbol);
        return message;
    }

    @Test
    public void emptyDatabaseNamesEachMissingStream() throws Exception {
        // Nothing is loaded, so the validator must name each of the four streams it looks for and
        // exit with 1.
        String report = validate(1);
        assertTrue(report, report.contains("There is no stream vendors."));
        assertTrue(report, report.contains("There is no currencies stream."));
        assertTrue(report, report.contains("There is no currencies.mapping stream."));
        assertTrue(report, report.contains("There is no stream Events."));
    }

    @Test
    public void consistentStreamsPass() throws Exception {
        try (DXTickDB db = TickDBFactory.createFromUrl(URL)) {
            db.open(false);
            // The schema generator creates the streams first, because load only writes into
            // streams that getStream can return.
            new SmDbSchemaGenerator(false, db).run();
            // The inactive vendor must not be counted, so the report gives 1 active vendor.
            load(db, "vendors", vendor("KRAKEN", true), vendor("OLD", false));
            load(db, "securities.KRAKEN", security("XBT/USD"));
            load(db, "currencies", currency("USD", 840, false), currency("EUR", 978, false));
            load(db, "currencies.mapping", mapping("usd", "USD"), mapping("eur", "EUR"));
            // Sequence numbers 1 then 2 rise strictly, which the report accepts as valid.
            load(db, "Events", event(1), event(2));
        }
        String report = validate(0);
        assertTrue(report, report.contains("active vendors: 1"));
        assertTrue(report, report.contains("Stream Events is valid."));
    }

    @Test
    public void reportsEachFinding() throws Exception {
        try (DXTickDB db = TickDBFactory.createFromUrl(URL)) {
            db.open(false);
            new SmDbSchemaGenerator(false, db).run();
            // Each data set carries faults the report must list: the second vendor has no
            // securities stream, the first has no messages in its stream, code 840 and symbol USD
            // each appear twice, the mapping to JPY has no currency message, and the only GBP
            // message is marked deleted.
            load(db, "vendors", vendor("KRAKEN", true), vendor("BITMEX", true));
            load(db, "currencies", currency("USD", 840, false), currency("USD", 841, false),
                    currency("EUR", 840, false), currency("GBP", 826, true));
            load(db, "currencies.mapping", mapping("gbp", "GBP"), mapping("jpy", "JPY"));
            // Events repeats 5 and then falls to 4; the report names each bad adjacent pair in
            // order.
            load(db, "Events", event(5), event(5), event(4));
        }
        String report = validate(1);
        assertTrue(report, report.contains("active vendors with no streams for them: 1\nBITMEX"));
        assertTrue(report, report.contains("active vendors with empty streams for them: 1\nKRAKEN"));
        assertTrue(report, report.contains("Numeric codes with multiple messages for them: 1\n840"));
        assertTrue(report, report.contains("Currencies with multiple messages for them: 1\nUSD"));
        assertTrue(report, report.contains("currencies with no messages for them: 1\nJPY"));
        assertTrue(report, report.contains("currencies with messages marked as deleted: 1\nGBP"));
        assertTrue(report, report.contains("event5: 5, event5: 5"));
        assertTrue(report, report.contains("event5: 5, event4: 4"));
    }
}
