/*
 * Base for the generator tests. Each test gets its own tick database folder through
 * TickDBFactory's directory property, a generator config file pointing at the test server, and
 * readers for the resulting streams. Programs that end the JVM run in a child process that is
 * given the same folder.
 */
package lansaren.securitymaster.smserv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import lansaren.qsrv.hf.pub.RawMessage;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.RawMessageHelper;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.securitymaster.JavaProcess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

// Base of the generator tests: the server stand-in, a tick database folder of their own, readers.
public abstract class GeneratorTestBase extends ServerTestBase {
    /**
     * URL the generators write to and the readers open.
     */
    protected static final String TIMEBASE = "dxtick://localhost:8011";

    @Before
    public void useOwnDatabase() throws Exception {
        // A fresh folder for each test keeps data written by one test out of the next.
        System.setProperty(TickDBFactory.DIR_PROPERTY, tmp.newFolder("timebase").toString());
    }

    @After
    public void clearDatabase() {
        System.clearProperty(TickDBFactory.DIR_PROPERTY);
    }

    /** A generator config file for the running stand-in; extra is more JSON members, or "". */
    protected String[] config(String vendors, String extra) throws Exception {
        // Each call uses the same file name, so a second call in one test overwrites the first.
        Path file = tmp.getRoot().toPath().resolve("generator.json");
        // For example, config("\"KRAKEN\"", "") gives "vendors": ["KRAKEN"] with no further
        // members; a non-empty extra must start with a comma.
        Files.writeString(file, String.format("{\"protocol\": \"http\", \"wsUrl\": \"localhost:%d\", "
            + "\"timebase\": \"%s\", \"vendors\": [%s]%s}", server.port(), TIMEBASE, vendors, extra));
        return new String[]{file.toString()};
    }

    /** The program, run on this test's database, must end with status 1 and the message. */
    protected static void assertFailsWith(Class<?> program, String[] args, String message) throws Exception {
        // The child JVM does not see this JVM's system properties, so the folder is passed with
        // -D.
        JavaProcess run = JavaProcess.run(List.of("-D" + TickDBFactory.DIR_PROPERTY + "=" + System.getProperty(TickDBFactory.DIR_PROPERTY)),
            program, args);
        // The program's output is the assertion message, so a failed check shows what the program
        // printed.
        assertEquals(run.output, 1, run.exitCode);
        assertTrue(run.output, run.output.contains(message));
    }

    protected static DXTickDB openDatabase(boolean readOnly) {
        return TickDBFactory.openFromUrl(TIMEBASE, readOnly);
    }

    /** Symbol to field values of the "securities" stream, with the class name under "$type". */
    protected static Map<String, Map<String, Object>> readSecurities() {
        Map<String, Map<String, Object>> result = new HashMap<>();
        try (DXTickDB db = openDatabase(true);
             TickCursor cursor = db.select(Long.MIN_VALUE, new SelectionOptions(true, false), null, null,
                 db.getStream("securities"))) {
            while (cursor.next()) {
                RawMessage raw = (RawMessage) cursor.getMessage();
                Map<String, Object> values = new RawMessageHelper().getValues(raw);
                values.put("$type", raw.type.getName());
                // Keyed by symbol, so when a symbol has several messages the last one read is
                // kept.
                result.put(raw.getSymbol().toString(), values);
            }
        }
        return result;
    }

    protected static String[] streamKeys() {
        try (DXTickDB db = openDatabase(true)) {
            // Sorted so tests can compare the keys as an array.
            return Arrays.stream(db.listStreams()).map(DXTickStream::getKey).sorted().toArray(String[]::new);
        }
    }
}
