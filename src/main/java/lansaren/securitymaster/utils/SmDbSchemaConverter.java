/*
 * Brings the schemas of security master streams in a timebase in line with the message classes,
 * creating any stream that does not exist yet. Each target stream goes through one of two
 * convertStream overloads: a single class means a fixed-type stream, a list of classes means a
 * polymorphic one. For an existing stream the current descriptors form the old schema and freshly
 * introspected classes form the new one. ClassProcessor supplies a mapping between them, and a
 * SchemaAnalyzer built from it yields a change executed as a task. main parses the command line,
 * opens the timebase and runs every conversion in a fixed order.
 */
package lansaren.securitymaster.utils;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.pub.md.Introspector;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.qsrv.hf.pub.md.RecordClassSet;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.qsrv.hf.tickdb.pub.task.SchemaChangeTask;
import lansaren.qsrv.hf.tickdb.schema.MetaDataChange;
import lansaren.qsrv.hf.tickdb.schema.SchemaAnalyzer;
import lansaren.qsrv.hf.tickdb.schema.SchemaMapping;
import lansaren.securitymaster.messages.CurrencyMappingMessage;
import lansaren.securitymaster.messages.CurrencyMessage;
import lansaren.securitymaster.messages.EventMessage;
import lansaren.securitymaster.messages.RawCurrencyMappingMessage;
import lansaren.securitymaster.messages.RawCurrencyMessage;
import lansaren.securitymaster.utils.reflection.ClassProcessor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * SmDbSchemaConverter is responsible for converting schemas for streams in tickdb.
 */
public class SmDbSchemaConverter implements Runnable {
    /**
     * Not opened or closed here; main opens it before run and closes it afterwards.
     */
    private final DXTickDB db;
    private final SmDbSchemaGenerator schemaGenerator;
    private static final Options OPTIONS = new Options()
        .addOption("t", "timebase", true, "timebase url")
        .addOption("h", "help", false, "prints help");
    private static final Log LOGGER = LogFactory.getLog(SmDbSchemaConverter.class);

    public SmDbSchemaConverter(DXTickDB db) {
        this.db = db;
        // Non-forced, so it would throw rather than delete if a stream existed; here it is only
        // called after getStream returned null.
        schemaGenerator = new SmDbSchemaGenerator(false, db);
    }

    /**
     * Converts a fixed-type stream whose messages are clazz.
     */
    public void convertStream(String key, String description, Class<?> clazz) {

        LOGGER.info("Converting stream %s.").with(key);
        RecordClassDescriptor[] desc;
        try {
            DXTickStream stream = db.getStream(key);
            if (stream == null) {
                LOGGER.info("Stream %s doesn't exist.").with(key);
                schemaGenerator.createStream(key, description, clazz);
                return;
            }
            LOGGER.info("Creating schema for record class %s.").with(clazz.getName());
            // The old schema is the stream's fixed type if it has one, otherwise its polymorphic
            // descriptors, so a polymorphic stream is also compared against the single fixed new
            // type.
            desc = (stream.getFixedType() == null) ? stream.getPolymorphicDescriptors(): new RecordClassDescriptor[] { stream.getFixedType() };
            RecordClassSet oldClassSet = new RecordClassSet(desc);
            RecordClassSet newClassSet = new RecordClassSet(new RecordClassDescriptor[] {SmDbSchemaHelper.createFixedTypeSchema(clazz)});
            LOGGER.info("Creating schema mapping.");
            SchemaMapping mapping = ClassProcessor.getSchemaMapping(oldClassSet, newClassSet, Collections.singletonList(clazz));
            // The analyzer is built from this mapping rather than using SchemaAnalyzer.DEFAULT.
            SchemaAnalyzer schemaAnalyzer = new SchemaAnalyzer(mapping);
            SchemaChangeTask task = new SchemaChangeTask(schemaAnalyzer.getChanges(oldClassSet, MetaDataChange.ContentType.Fixed, newClassSet, MetaDataChange.ContentType.Fixed));
            LOGGER.info("Executing SchemaChangeTask for stream %s.").with(key);
            // The task is marked as not running in the background before execution.
            task.setBackground(false);
            stream.execute(task);
        } catch (Introspector.IntrospectionException e) {
            // Wrapped as unchecked so callers, including the lambda in convertSecurities, need not
            // declare it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts a polymorphic stream holding the given classes; the old schema is whatever types
     * the stream currently declares.
     */
    public void convertStream(String key, String description, List<Class<?>> classes) {
        LOGGER.info("Converting stream %s.").with(key);
        try {
            DXTickStream stream = db.getStream(key);
            if (stream == null) {
                LOGGER.info("Stream %s doesn't exist.").with(key);
                schemaGenerator.createStream(key, description, classes);
                return;
            }
            LOGGER.info("Creating schema for record classes %s.").with(Arrays.toString(classes.toArray(new Class[0])));
            RecordClassSet oldClassSet = new RecordClassSet(stream.getTypes());
            RecordClassSet newClassSet = new RecordClassSet(SmDbSchemaHelper.createPolymorphicSchema(classes));
            LOGGER.info("Creating schema mapping.");
            SchemaMapping mapping = ClassProcessor.getSchemaMapping(oldClassSet, newClassSet, classes);
            SchemaAnalyzer schemaAnalyzer = new SchemaAnalyzer(mapping);
            SchemaChangeTask task = new SchemaChangeTask(schemaAnalyzer.getChanges(oldClassSet, MetaDataChange.ContentType.Polymorphic, newClassSet, MetaDataChange.ContentType.Polymorphic));
            LOGGER.info("Executing SchemaChangeTask for stream %s.").with(key);
            task.setBackground(false);
            stream.execute(task);
        } catch (Introspector.IntrospectionException e) {
            throw new RuntimeException(e);
        }
    }

    public void convertSecurities() {
        LOGGER.info("Converting securities.");
        Map<String, List<Class<?>>> vendorsToClasses = SmDbSchemaHelper.getVendorsToClasses();
        // One stream per vendor found by SmDbSchemaHelper; e.g. vendor ABC gives key
        // "securities.ABC" with description "Securities for vendor ABC.". The map is a HashMap, so
        // vendor order is not fixed, and an exception for one vendor stops the rest.
        vendorsToClasses.forEach(
            (vendor, classes) -> convertStream(
                "securities." + vendor,
                String.format("Securities for vendor %s.", vendor),
                classes
            )
        );
        LOGGER.info("Finished converting securities.");
    }

    public void convertCurrencies() {
        convertStream("currencies", "Currencies supported by Lansaren.", CurrencyMessage.class);
    }

    public void convertCurrenciesMapping() {
        convertStream("currencies.mapping", "Lansaren currency mappings.",  CurrencyMappingMessage.class);
    }

    /**
     * Raw streams are created with an empty description and, as the generator makes them,
     * polymorphic with a single class.
     */
    public void convertCurrenciesRaw() {
        convertStream("currencies.raw", "", Collections.singletonList(RawCurrencyMessage.class));
    }

    public void convertCurrenciesMappingRaw() {
        // As with the raw currencies stream, a one-element list selects the polymorphic overload.
        convertStream("currencies.mapping.raw", "", Collections.singletonList(RawCurrencyMappingMessage.class));
    }

    public void convertEvents() {
        convertStream("Events", "Update events",  EventMessage.class);
    }

    /**
     * Runs sequentially; a failure in one conversion propagates and skips the ones after it. The
     * vendors stream is not converted here.
     */
    public void convertAllStreams() {
        convertSecurities();
        convertCurrencies();
        convertCurrenciesRaw();
        convertCurrenciesMapping();
        convertCurrenciesMappingRaw();
        convertEvents();
    }

    @Override
    public void run() {
        convertAllStreams();
    }

    private static CommandLine parse(String[] args) {
        DefaultParser parser = new DefaultParser();
        try {
            return parser.parse(OPTIONS, args);
        } catch (ParseException exc) {
            printHelp();
            // The parse error is replaced by help output and a RuntimeException carrying no
            // message or cause.
            throw new RuntimeException();
        }
    }

    private static void printHelp() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("SmDbSchemaGenerator", OPTIONS);
    }

    public static void main(String[] args) {
        final CommandLine cmd = parse(args);
        // Help is handled before any connection is made and exits with status 0.
        if (cmd.hasOption("h")) {
            printHelp();
            System.exit(0);
        }
        String timebase = "dxtick://localhost:8011";
        if (cmd.hasOption("t")) {
            timebase = cmd.getOptionValue("t");
        }
        // The URL is the local default unless -t is given; the database is closed in finally
        // whether or not conversion succeeds.
        final DXTickDB db = TickDBFactory.createFromUrl(timebase);
        try {
            db.open(false);
            new SmDbSchemaConverter(db).run();
        } finally {
            db.close();
        }
    }


}
