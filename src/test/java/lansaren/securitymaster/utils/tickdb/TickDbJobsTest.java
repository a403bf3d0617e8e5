/*
 * Runs the command-line tools that create, convert, copy and patch security-master streams against
 * a tick database in a fresh temporary folder, then checks the result. setUp points
 * TickDBFactory.DIR_PROPERTY at that folder before any database is opened. Older schemas are built
 * by hand as RecordClassDescriptor objects and filled with raw messages, so the tools must carry
 * existing data over to the current classes. Helpers list stream keys, load messages and read them
 * back in raw or typed form.
 */
package lansaren.securitymaster.utils.tickdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.RawMessage;
import lansaren.qsrv.hf.pub.md.DataField;
import lansaren.qsrv.hf.pub.md.IntegerDataType;
import lansaren.qsrv.hf.pub.md.NamedDescriptor;
import lansaren.qsrv.hf.pub.md.NonStaticDataField;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.qsrv.hf.pub.md.RecordClassSet;
import lansaren.qsrv.hf.pub.md.VarcharDataType;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.LoadingOptions;
import lansaren.qsrv.hf.tickdb.pub.RawMessageHelper;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamScope;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.qsrv.hf.tickdb.pub.TickLoader;
import lansaren.securitymaster.messages.CurrencyMessage;
import lansaren.securitymaster.messages.EventMessage;
import lansaren.securitymaster.messages.KrakenCurrency;
import lansaren.securitymaster.messages.VendorMessage;
import lansaren.securitymaster.utils.CopyingUtility;
import lansaren.securitymaster.utils.SecuritySchemaUpdater;
import lansaren.securitymaster.utils.SmDbSchemaConverter;
import lansaren.securitymaster.utils.SmDbSchemaGenerator;
import lansaren.securitymaster.utils.messages.RandomGenerator;
import lansaren.securitymaster.utils.reflection.ClassProcessor;
import lansaren.securitymaster.utils.reflection.ClassSetReader;
import lansaren.securitymaster.utils.reflection.ClassSetWriter;
import lansaren.timebase.api.messages.securities.Currency;
import lansaren.timebase.api.messages.securities.GenericInstrument;

// Runs the tick database programs and the schema tools on the stand-in, a fresh folder per test.
public class TickDbJobsTest {
    private static final String URL = "dxtick://localhost:8011";
    /**
     * The full set of stream keys the generator creates, kept in a TreeSet so comparisons with
     * keys() do not depend on order.
     */
    private static final Set<String> ALL_STREAMS = new TreeSet<>(Arrays.asList("Events", "currencies.mapping",
        "currencies.mapping.raw", "currencies", "currencies.raw", "securities.KRAKEN", "vendors"));

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // The folder is new for each test, so no stream survives from one test to the next.
        System.setProperty(TickDBFactory.DIR_PROPERTY, temp.newFolder("tickdb").getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty(TickDBFactory.DIR_PROPERTY);
    }

    @Test
    public void generatorCreatesStreamsStopsAtAnExistingOneAndRecreatesWithForce() {
        SmDbSchemaGenerator.main(new String[] {"-t", URL});
        // Every check in this class opens with true and every change opens with false.
        try (DXTickDB db = TickDBFactory.openFromUrl(URL, true)) {
            assertEquals(ALL_STREAMS, keys(db));
            assertEquals(VendorMessage.class.getName(), db.getStream("vendors").getFixedType().getName());
            // The securities stream is polymorphic, so its class is looked up among its
            // descriptors instead of a fixed type.
            assertTrue(names(db.getStream("securities.KRAKEN").getPolymorphicDescriptors()).contains(KrakenCurrency.class.getName()));
        }
        try (DXTickDB db = TickDBFactory.openFromUrl(URL, false)) {
            // Deleting one stream and writing into another leaves a partial database on which a
            // run without -f must stop.
            db.getStream("vendors").delete();
            send(db.getStream("Events"), new EventMessage());
        }
        try {
            SmDbSchemaGenerator.main(new String[] {"-t", URL});
            fail("an existing stream must stop the generator");
        } catch (RuntimeException expected) {
            // The error must name Events, the stream that already holds a message.
            assertTrue(expected.getMessage().contains("Events"));
        }
        try (DXTickDB db = TickDBFactory.openFromUrl(URL, true)) {
            // The failing run did not recreate vendors.
            assertNull(db.getStream("vendors"));
        }
        // -f recreates every stream, which also drops the message written to Events, as the size
        // check shows.
        SmDbSchemaGenerator.main(new String[] {"-t", URL, "-f"});
        try (DXTickDB db = TickDBFactory.openFromUrl(URL, true)) {
            assertEquals(ALL_STREAMS, keys(db));
            assertEquals(0, read(db, db.getStream("Events"), true).size());
        }
    }

    @Test
    public void converterCreatesTheStreamsOfAnEmptyDatabase() {
        // On an empty database the converter creates every stream but vendors.
        SmDbSchemaConverter.main(new String[] {"-t", URL});
        try (DXTickDB db = TickDBFactory.openFromUrl(URL, true)) {
            Set<String> converted = new TreeSet<>(ALL_STREAMS);
            converted.remove("vendors");
            assertEquals(converted, keys(db));
            assertEquals(CurrencyMessage.class.getName(), db.getStream("currencies").getFixedType().getName());
        }
    }

    @Test
    public void converterBringsAnOlderSchemaUpToDateKeepingTheMessages() {
        try (DXTickDB db = TickDBFactory.openFromUrl(URL, false)) {
            // CurrencyMessage as it was before it had the field "deleted"
            RecordClassDescriptor old = new RecordClassDescriptor(CurrencyMessage.class.getName(), null, false, null,
                new NonStaticDataField("numericCode", null, new IntegerDataType("INT16", false)));
            // The stream is created with the older fixed type, so the converter finds a schema it
            // has to bring up to date.
            StreamOptions options = new StreamOptions(StreamScope.DURABLE, "currencies", "", 0);
            options.setFixedType(old);
            DXTickStream stream = db.createStream("currencies", options);
            // numericCode is given as an int; the readback below compares it with a short, the
            // INT16 type of the field.
            sendRaw(stream, "EUR", Map.of("numericCode", 978));
        }
        SmDbSchemaConverter.main(new String[] {"-t", URL});
        try (DXTickDB db = TickDBFactory.openFromUrl(URL, true)) {
            DXTickStream stream = db.getStream("currencies");
            // After conversion the fixed type has deleted, and the old message is kept with that
            // field present but null.
            assertTrue(stream.getFixedType().hasField("deleted"));
            List<InstrumentMessage> raw = read(db, stream, true);
            assertEquals(1, raw.size());
            Map<String, Object> values = new RawMessageHelper().getValues((RawMessage) raw.get(0));
            assertEquals((short) 978, values.get("numericCode"));
            assertTrue(values.containsKey("deleted"));
            assertNull(values.get("deleted"));
            // Reading again without raw checks that the converted message binds to the current
            // CurrencyMessage class.
            CurrencyMessage typed = (CurrencyMessage) read(db, stream, false).get(0);
            assertEquals("EUR", typed.getSymbol().toString());
            assertEquals(978, typed.getNumericCode());
        }
    }

    @Test
    public void copyingUtilityReplacesTargetStreamsButLeavesHashKeys() {
        // A second database URL serves as the copy target.
        String target = "dxtick://target:8011";
        SmDbSchemaGenerator.main(new String[] {"-t", URL});
        try (DXTickDB db = TickDBFactory.openFromUrl(URL, false)) {
            VendorMessage vendor = new VendorMessage();
            vendor.setSymbol("KRAKEN");
            vendor.setActive(true);
            send(db.getStream("vendors"), vendor);
            // source# is a copy of the vendors stream under a key ending in #; the expected target
            // set below does not hold it.
            db.createStream("source#", db.getStream("vendors").getStreamOptions());
        }
        try (DXTickDB db = TickDBFactory.openFromUrl(target, false)) {
            // own has no counterpart on the source and must be gone after the copy, while kept#
            // ends in # and must survive.
            db.createStream("own", new StreamOptions(StreamScope.DURABLE, "own", "", 0));
            db.createStream("kept#", new StreamOptions(StreamScope.DURABLE, "kept#", "", 0));
        }
        CopyingUtility.main(new String[] {"-s", URL, "-t", target});
        try (DXTickDB db = TickDBFactory.openFromUrl(target, true)) {
            Set<String> expected = new TreeSet<>(ALL_STREAMS);
            expected.add("kept#");
            assertEquals(expected, keys(db));
            DXTickStream vendors = db.getStream("vendors");
            assertEquals(VendorMessage.class.getName(), vendors.getFixedType().getName());
            // The copied vendors stream keeps its fixed type and its one message with the same
            // values.
            List<InstrumentMessage> messages = read(db, vendors, false);
            assertEquals(1, messages.size());
            assertEquals("KRAKEN", messages.get(0).getSymbol().toString());
            assertTrue(((VendorMessage) messages.get(0)).isActive());
        }
    }

    @Test
    public void securitySchemaUpdaterAddsAListedFieldAndKeepsTheMessages() throws Exception {
        try (DXTickDB db = TickDBFactory.openFromUrl(URL, false)) {
            // The Currency descriptor is built on the current GenericInstrument descriptor, so
            // only its own fields differ from the classes in code.
            RecordClassDescriptor gi = ClassProcessor.getRCD(GenericInstrument.class);
            // Currency without its field "tick"
            RecordClassDescriptor currency = new RecordClassDescriptor(Currency.class.getName(), null, false, gi,
                new NonStaticDataField("baseCurrency", null, new IntegerDataType("INT16", false)),
                new NonStaticDataField("baseCurrencyAlphanumeric", null, new VarcharDataType("UTF8", true, false)));
            StreamOptions options = new StreamOptions(StreamScope.DURABLE, "securities", "", 0);
            // The stream types are the base and the reduced Currency; sendRaw writes with the last
            // type, so the message is a Currency.
            options.setPolymorphic(gi, currency);
            DXTickStream stream = db.createStream("securities", options);
            // currencyCode is passed as a double and comes back below as the short 840.
            sendRaw(stream, "EUR/USD", Map.of("currencyCode", 840.0, "baseCurrencyAlphanumeric", "EUR"));
        }
        File config = temp.newFile("update.yaml");
        // The YAML lists the fields Currency must have: tick is missing from the stream and
        // baseCurrency is already there.
        Files.write(config.toPath(), ("classes:\n  " + Currency.class.getName() + ": [tick, baseCurrency]\n").getBytes(StandardCharsets.UTF_8));
        SecuritySchemaUpdater.main(new String[] {"-tb", URL, "-config", config.getPath()});
        try (DXTickDB db = TickDBFactory.openFromUrl(URL, true)) {
            DXTickStream stream = db.getStream("securities");
            RecordClassDescriptor currency = (RecordClassDescriptor) stream.getStreamOptions().getMetaData()
                .getClassDescriptor(Currency.class.getName());
            // The existing fields come first and the added tick last.
            assertEquals(Arrays.asList("baseCurrency", "baseCurrencyAlphanumeric", "tick"), names(currency.getFields()));
            assertEquals(GenericInstrument.class.getName(), currency.getParent().getName());
            List<InstrumentMessage> raw = read(db, stream, true);
            assertEquals(1, raw.size());
            Map<String, Object> values = new RawMessageHelper().getValues((RawMessage) raw.get(0));
            assertEquals((short) 840, values.get("currencyCode"));
            assertEquals("EUR", values.get("baseCurrencyAlphanumeric"));
            // The added field is null in the message written before the update.
            assertNull(values.get("tick"));
        }
    }

    @Test
    public void randomGeneratorPrintsAKrakenCurrencyWithEveryField() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped for a buffer and restored in finally, so a failing generator
        // cannot leave output redirected for later tests.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            RandomGenerator.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String printed = out.toString("UTF-8");
        assertTrue(printed, printed.contains(KrakenCurrency.class.getName()));
        for (DataField field : ClassProcessor.getRCD(KrakenCurrency.class).getAllFields()) {
            // (?s) lets .* cross line breaks; each field must appear as name= followed by a value
            // with no comma or whitespace that does not start with null.
            assertTrue(printed, printed.matches("(?s).*\\b" + field.getName() + "=(?!null)[^,\\s]+.*"));
        }
    }

    @Test
    public void classSetWriterFilesReadBackWithTheSameClasses() throws Exception {
        File dir = new File(temp.getRoot(), "classes");
        // The writer gets only an output folder; the reader turns the written files back into
        // class sets keyed by class name.
        ClassSetWriter.main(new String[] {dir.getPath()});
        Map<String, RecordClassSet> sets = new ClassSetReader().unmarshal(dir.toPath());
        List<Class<?>> classes = ClassProcessor.getRecordClasses();
        // The set of files read back must match the record classes exactly, with no extra or
        // missing class.
        assertEquals(classes.stream().map(Class::getName).collect(Collectors.toSet()), sets.keySet());
        for (Class<?> clazz : classes) {
            RecordClassSet set = sets.get(clazz.getName());
            // Walks up from each record class to just below InstrumentMessage, checking that every
            // ancestor is in that class's set with the same fields and parent.
            for (Class<?> c = clazz; c != InstrumentMessage.class && c != Object.class; c = c.getSuperclass()) {
                RecordClassDescriptor expected = ClassProcessor.getRCD(c);
                RecordClassDescriptor read = (RecordClassDescriptor) set.getClassDescriptor(c.getName());
                assertNotNull(c.getName(), read);
                assertEquals(names(expected.getAllFields().toArray(new DataField[0])), names(read.getAllFields().toArray(new DataField[0])));
                assertEquals(expected.getParent() == null ? null : expected.getParent().getName(),
                    read.getParent() == null ? null : read.getParent().getName());
            }
        }
    }

    private static Set<String> keys(DXTickDB db) {
        // A sorted set, so tests can compare it with ALL_STREAMS whatever order listStreams gives.
        return Arrays.stream(db.listStreams()).map(DXTickStream::getKey).collect(Collectors.toCollection(TreeSet::new));
    }

    private static List<String> names(NamedDescriptor[] descriptors) {
        return Arrays.stream(descriptors).map(NamedDescriptor::getName).collect(Collectors.toList());
    }

    private static void send(DXTickStream stream, InstrumentMessage message) {
        try (TickLoader loader = stream.createLoader(new LoadingOptions(false))) {
            loader.send(message);
        }
    }

    private static void sendRaw(DXTickStream stream, String symbol, Map<String, Object> values) {
        RawMessage raw = new RawMessage();
        // Takes the last entry of getTypes(); in the converter test that is the only type, and in
        // the updater test it is Currency.
        raw.type = stream.getTypes()[stream.getTypes().length - 1];
        raw.setSymbol(symbol);
        // Map.of gives an immutable map, so the values are copied into a HashMap before setValues.
        new RawMessageHelper().setValues(raw, new HashMap<>(values));
        // LoadingOptions(true) loads raw messages, matching the RawMessage sent.
        try (TickLoader loader = stream.createLoader(new LoadingOptions(true))) {
            loader.send(raw);
        }
    }

    private static List<InstrumentMessage> read(DXTickDB db, DXTickStream stream, boolean raw) {
        List<InstrumentMessage> result = new ArrayList<>();
        // Starts at Long.MIN_VALUE so every message is read from the start; the raw flag picks
        // RawMessage results or typed classes.
        try (TickCursor cursor = db.select(Long.MIN_VALUE, new SelectionOptions(raw, false), null, null, stream)) {
            while (cursor.next()) {
                result.add(cursor.getMessage());
            }
        }
        return result;
    }
}
