/*
 * Creates the security master streams in a timebase from the message classes, either as durable
 * fixed-type streams for a single class or polymorphic streams for a set of classes. Both
 * createStream overloads look the key up first. An existing stream is deleted and recreated when
 * the forced flag is set, and otherwise causes a RuntimeException. createAllStreams creates every
 * stream in a fixed order, and main builds the generator from command-line flags around an opened
 * database.
 */
package lansaren.securitymaster.utils;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.StreamOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamScope;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.securitymaster.messages.CurrencyMappingMessage;
import lansaren.securitymaster.messages.CurrencyMessage;
import lansaren.securitymaster.messages.EventMessage;
import lansaren.securitymaster.messages.RawCurrencyMappingMessage;
import lansaren.securitymaster.messages.RawCurrencyMessage;
import lansaren.securitymaster.messages.VendorMessage;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class SmDbSchemaGenerator implements Runnable {
    /**
     * -f turns on forced mode, -t sets the timebase URL, -h prints help.
     */
    private static final Options OPTIONS = new Options()
        .addOption("f", "forced", false, "boolean, turns on forced deleting existing streams")
        .addOption("t", "timebase", true, "timebase url")
        .addOption("h", "help", false, "prints help");
    private static final Log LOGGER = LogFactory.getLog(SmDbSchemaGenerator.class);
    /**
     * Fixed at construction; decides whether an existing stream is replaced or rejected.
     */
    private final boolean forced;
    private final DXTickDB db;

    /**
     * Constructor.
     *
     * @param forced if false and stream with the same key already exists error is thrown
     * @param db tickdb object
     */
    public SmDbSchemaGenerator(boolean forced, DXTickDB db) {
        this.forced = forced;
        this.db = db;
    }

    /**
     * Polymorphic stream whose schema is every record class SmDbSchemaHelper introspects from
     * classes.
     */
    public void createStream(String key, String description, Iterable<Class<?>> classes) {
        LOGGER.info("Creating stream %s.").with(key);
        DXTickStream stream = db.getStream(key);
        if (stream != null && forced) {
            LOGGER.warn("Stream %s already exists, but FORCED mode is on.").with(key);
            LOGGER.info("Deleting stream %s").with(key);
            // Forced mode deletes the existing stream before recreating it under the same key.
            stream.delete();
            // Cleared so the creation branch below runs.
            stream = null;
        }
        if (stream == null) {
            // Created with DURABLE scope; the key is passed both to the options and to
            // createStream.
            StreamOptions options = new StreamOptions(StreamScope.DURABLE, key, description, 0);
            options.setPolymorphic(SmDbSchemaHelper.createPolymorphicSchema(classes));
            db.createStream(key, options);
            LOGGER.info("Stream %s is created.").with(key);
        } else {
            // Reached only when the stream exists and forced is off, so a non-forced run on a
            // timebase that already has these streams stops at the first existing one.
            throw new RuntimeException(String.format("Stream with key %s is already defined.", key));
        }
    }

    /**
     * Same flow as the polymorphic overload, but the stream gets a fixed type built for clazz
     * alone.
     */
    public void createStream(String key, String description, Class<?> clazz) {
        LOGGER.info("Creating stream %s.").with(key);
        DXTickStream stream = db.getStream(key);
        if (stream != null && forced) {
            LOGGER.warn("Stream %s already exists, but FORCED mode is on.").with(key);
            LOGGER.info("Deleting stream %s").with(key);
            stream.delete();
            stream = null;
        }
        if (stream == null) {
            StreamOptions options = new StreamOptions(StreamScope.DURABLE, key, description, 0);
            options.setFixedType(SmDbSchemaHelper.createFixedTypeSchema(clazz));
            db.createStream(key, options);
            LOGGER.info("Stream %s is created.").with(key);
        } else {
            throw new RuntimeException(String.format("Stream with name %s is already defined.", key));
        }
    }

    public void createVendorsStream() {
        createStream("vendors", "Vendors supported by Lansaren.", VendorMessage.class);
    }

    public void createCurrenciesMappingStream() {
        createStream("currencies.mapping", "Lansaren currency mappings.",  CurrencyMappingMessage.class);
    }

    public void createCurrenciesStream() {
        createStream("currencies", "Currencies supported by Lansaren.", CurrencyMessage.class);
    }

    public void createEventsStream() {
        createStream("Events", "Update events",  EventMessage.class);
    }

    public void createSecuritiesStreams() {
        Map<String, List<Class<?>>> map = SmDbSchemaHelper.getVendorsToClasses();
        // One stream per vendor, keyed "securities.<vendor>"; e.g. vendor XYZ gives
        // "securities.XYZ".
        map.forEach((vendor, classes) -> {
            createStream(String.format("securities.%s", vendor), String.format("Securities for vendor %s.", vendor), classes);
        });
    }

    public void createCurrenciesMappingRawStream() {
        createStream("currencies.mapping.raw", "", Collections.singletonList(RawCurrencyMappingMessage.class));
    }

    public void createCurrenciesRawStream() {
        createStream("currencies.raw", "", Collections.singletonList(RawCurrencyMessage.class));
    }

    /**
     * Creation is sequential with no rollback: if one step throws, streams created before it
     * remain and later ones are not created.
     */
    public void createAllStreams() {
        createEventsStream();
        createCurrenciesMappingStream();
        createCurrenciesMappingRawStream();
        createCurrenciesStream();
        createCurrenciesRawStream();
        createSecuritiesStreams();
        createVendorsStream();
    }

    @Override
    public void run() {
        createAllStreams();
    }

    private static CommandLine parse(String[] args) {
        DefaultParser parser = new DefaultParser();
        try {
            return parser.parse(OPTIONS, args);
        } catch (ParseException exc) {
            printHelp();
            throw new RuntimeException();
        }
    }

    private static void printHelp() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("SmDbSchemaGenerator", OPTIONS);
    }

    public static void main( String[] args ) {
        final CommandLine cmd = parse(args);
        if (cmd.hasOption("h")) {
            printHelp();
            System.exit(0);
        }
        // The mere presence of -f enables forced mode.
        final boolean forced = cmd.hasOption("f");
        String timebase = "dxtick://localhost:8011";
        if (cmd.hasOption("t")) {
            timebase = cmd.getOptionValue("t");
        }
        // The database is closed in finally even when creation fails.
        final DXTickDB db = TickDBFactory.createFromUrl(timebase);
        try {
            db.open(false);
            new SmDbSchemaGenerator(forced, db).run();
        } finally {
            db.close();
        }
    }
}
