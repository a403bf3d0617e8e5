/*
 * Command-line check of a TimeBase security-master database, using stream names read from a
 * streams.yaml resource on the classpath. run() opens the database given by -db and calls four
 * validators in a fixed order. Each validator records its findings in instance fields, as flags
 * for missing streams and lists of offending keys, and prints some of them to standard output.
 * generateReport then turns those fields into a timestamped text report in the -out directory. It
 * returns whether any important error was found, and that result sets the exit status.
 */
package lansaren.securitymaster.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import lansaren.anvil.util.MutableInt;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.securitymaster.messages.CurrencyMappingMessage;
import lansaren.securitymaster.messages.CurrencyMessage;
import lansaren.securitymaster.messages.EventMessage;
import lansaren.securitymaster.messages.VendorMessage;
import lansaren.util.cmdline.DefaultApplication;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectToObjectHashMap;
import lansaren.util.io.IOUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DataValidator extends DefaultApplication {
    private final Configuration config;

    /**
     * Currencies from the mapping stream whose info message is flagged deleted; filled by
     * validateCurrencies.
     */
    private final List<String> deletedCurrencies = new LinkedList<>();
    /**
     * Currencies from the mapping stream that have no info message at all.
     */
    private final List<String> absentCurrencies = new LinkedList<>();
    /**
     * Number of vendor messages with isActive set, written to the report even when it is zero.
     */
    private int activeVendors = 0;
    private final List<String> noStreamVendors = new LinkedList<>();
    private final List<String> emptyVendors = new LinkedList<>();
    private final List<String> conflictEvents = new LinkedList<>();
    /**
     * Symbols and numeric codes seen on more than one non-deleted info message; filled from the
     * two counters below.
     */
    private final List<CharSequence> multipleMnemonics = new LinkedList<>();
    private final List<Short> multipleNumericCodes = new LinkedList<>();
    private final Counter<CharSequence> mnemonicsCounter = new Counter<>();
    private final Counter<Short> numericCodesCounter = new Counter<>();
    /**
     * Set when the named stream is missing. generateReport then writes a missing-stream line
     * instead of that section's details and marks the run as failed.
     */
    private boolean vendorsIsNull = false;
    private boolean currencyinfoIsNull = false;
    private boolean currenciesIsNull = false;
    private boolean eventsIsNull = false;

    public DataValidator(final String[] args) {
        super(args);
        // The resource is looked up through the class loader at a path built from this class's
        // package.
        this.config = getConfig(getClass().getClassLoader().getResource(getConfigPath()));
    }

    private String getConfigPath() {
        // For package lansaren.securitymaster.utils this yields
        // "lansaren/securitymaster/utils/streams.yaml".
        return getClass().getPackage().getName().replace('.', '/') + "/streams.yaml";
    }

    /**
     * Reads all vendor messages and keeps the active ones. For each active vendor it checks that a
     * securities stream exists and holds at least one message.
     */
    private void validateVendors(DXTickDB db) {
        ObjectArrayList<VendorMessage> vendors = new ObjectArrayList<>();
        DXTickStream stream = config.streams.getVendors(db);

        if (stream == null) {
            vendorsIsNull = true;
            System.out.printf("There is no stream %s.\n", config.streams.vendors);
            return;
        }

        try (TickCursor cursor = createCursor(db, stream)) {
            while (cursor.next()) {
                // A clone is stored so each list entry is its own object rather than whatever
                // later getMessage calls return.
                VendorMessage vendorMessage = (VendorMessage) cursor.getMessage().clone();
                vendors.add(vendorMessage);
            }
        }

        List<VendorMessage> active = vendors.stream().filter(VendorMessage::isActive).collect(Collectors.toList());
        activeVendors = active.size();

        if (active.size() == 0) {
            System.out.println("There are no active vendors in vendors stream.\n");
        }
        for (VendorMessage message : active) {
            DXTickStream vendorStream = config.streams.getSecurities(db, message.getSymbol());
            if (vendorStream == null) {
                System.out.printf("There is no security stream for active vendor %s.\n", message.getSymbol());
                noStreamVendors.add(message.getSymbol().toString());
                continue;
            }
            // The loop reads at most two messages: the first clears the empty flag, and the second
            // breaks out, since one message is enough.
            boolean empty = true;
            try (TickCursor cursor = createCursor(db, vendorStream)) {
                while (cursor.next()) {
                    cursor.getMessage();
                    if (!empty) {
                        break;
                    }
                    empty = false;
                }
            }
            if (empty) {
                System.out.printf("Security stream for vendor %s is empty.\n", message.getSymbol());
                emptyVendors.add(message.getSymbol().toString());
            }
        }
    }

    /**
     * Counts non-deleted info messages per symbol and per numeric code, and records any key seen
     * more than once. For example, two live messages for the same symbol give it a count of 2 and
     * add it to multipleMnemonics, while a deleted duplicate is never counted.
     */
    private void validateCurrenciesUniqueness(final DXTickDB db) {
        DXTickStream currencyinfo = config.streams.getCurrencyInfo(db);
        // A missing stream is reported by validateCurrencies.
        if (currencyinfo == null) {
            return;
        }

        try (TickCursor cursor = createCursor(db, currencyinfo)) {
            while (cursor.next()) {
                CurrencyMessage message = (CurrencyMessage) cursor.getMessage().clone();
                if (!message.isDeleted()) {
                    mnemonicsCounter.accept(message.getSymbol());
                    numericCodesCounter.accept(message.getNumericCode());
                }
            }
        }

        // Only keys taken from the counter's own key set are passed to getCount, so every lookup
        // finds an entry.
        for (CharSequence mnemonic : mnemonicsCounter.keySet()) {
            if (mnemonicsCounter.getCount(mnemonic) > 1) {
                multipleMnemonics.add(mnemonic);
                System.out.printf("There is multiple messages for symbol %s in currencies.", mnemonic);
            }
        }

        for (Short code : numericCodesCounter.keySet()) {
            if (numericCodesCounter.getCount(code) > 1) {
                multipleNumericCodes.add(code);
                System.out.printf("There is multiple messages for code %d in currencies.", code);
            }
        }
    }

    /**
     * Checks that each currency named in the mapping stream has an info message and that the
     * message is not marked deleted. Both streams are looked up before returning, so when both are
     * missing, both flags are set and both are printed.
     */
    private void validateCurrencies(final DXTickDB db) {
        DXTickStream currencyinfo = config.streams.getCurrencyInfo(db);
        DXTickStream currencies = config.streams.getCurrencies(db);

        if (currencyinfo == null) {
            currencyinfoIsNull = true;
            System.out.printf("There is no %s stream.\n", config.streams.currencyinfo);
        }
        if (currencies == null) {
            currenciesIsNull = true;
            System.out.printf("There is no %s stream.\n", config.streams.currencies);
        }
        if (currenciesIsNull || currencyinfoIsNull) {
            return;
        }

        ObjectToObjectHashMap<String, Boolean> currenciesMap = new ObjectToObjectHashMap<>();
        try (TickCursor cursor = createCursor(db, currencyinfo)) {
            while (cursor.next()) {
                CurrencyMessage message = (CurrencyMessage) cursor.getMessage().clone();
                // Later messages for the same symbol overwrite earlier ones, so the last message's
                // deleted flag is the one that counts.
                currenciesMap.put(message.getSymbol().toString(), message.isDeleted());
            }
        }
        try (TickCursor currenciesCursor = createCursor(db, currencies)) {
            while (currenciesCursor.next()) {
                // No clone is needed here because the message is only read within this iteration.
                CurrencyMappingMessage message = (CurrencyMappingMessage) currenciesCursor.getMessage();
                // The null default separates an unknown symbol from one mapped to false.
                Boolean value = currenciesMap.get(message.getCurrency().toString(), null);
                if (value == null) {
                    System.out.printf("%s stream does not contain message for currency %s.\n",
                            config.streams.currencyinfo, message.getCurrency());
                    absentCurrencies.add(message.getCurrency().toString());
                    continue;
                }
                // Unboxing is reached only after the null case has been handled.
                if (value) {
                    System.out.printf("Message for currency %s is marked as deleted in stream %s.\n",
                            message.getCurrency(), config.streams.currencyinfo);
                    deletedCurrencies.add(message.getCurrency().toString());
                }
            }
        }
    }

    /**
     * Records each adjacent pair whose sequence numbers do not strictly increase, in cursor order.
     * For example, numbers 4, 7, 7, 6 give two entries: 7 then 7, and 7 then 6. The first event is
     * compared against a new EventMessage holding the default sequence number.
     */
    private void validateEvents(final DXTickDB db) {
        DXTickStream events = config.streams.getEvents(db);

        if (events == null) {
            eventsIsNull = true;
            return;
        }
        try (TickCursor cursor = createCursor(db, events)) {
            EventMessage prev = new EventMessage();
            while (cursor.next()) {
                // Cloned because it is kept as prev across the next cursor step.
                EventMessage current = (EventMessage) cursor.getMessage().clone();
                if (prev.getSequenceNumber() >= current.getSequenceNumber()) {
                    conflictEvents.add(String.format("%s: %d, %s: %d", prev.getSymbol(),
                            prev.getSequenceNumber(), current.getSymbol(), current.getSequenceNumber()));
                }
                prev = current;
            }
        }
    }

    /**
     * Reads the given streams from Long.MIN_VALUE, so their full history is covered; callers close
     * the cursor through try-with-resources.
     */
    private TickCursor createCursor(final DXTickDB db, DXTickStream... streams) {
        SelectionOptions options = new SelectionOptions(false, false);
        return db.select(Long.MIN_VALUE, options, null, null, streams);
    }

    /**
     * Writes the report sections in this order: vendors, duplicate codes, duplicate symbols,
     * currency mappings, events. It returns false when a stream is missing, an active vendor has
     * no stream or an empty one, or a symbol or numeric code repeats. Absent or deleted currencies
     * and event sequence conflicts are written to the report but leave isOk unchanged.
     */
    private boolean generateReport(Path path) throws FileNotFoundException {
        try (PrintWriter writer = new PrintWriter(path.toFile())) {
            boolean isOk = true;
            if (vendorsIsNull) {
                writer.printf("There is no stream %s.\n", config.streams.vendors);
                isOk = false;
            } else {
                writer.printf("active vendors: %d\n", activeVendors);
                writer.printf("active vendors with no streams for them: %d\n", noStreamVendors.size());
                if (noStreamVendors.size() > 0) {
                    writer.print(String.join(", ", noStreamVendors));
                    writer.println();
                    isOk = false;
                }
                writer.printf("active vendors with empty streams for them: %d\n", emptyVendors.size());
                if (emptyVendors.size() > 0) {
                    writer.print(String.join(", ", emptyVendors));
                    writer.println();
                    isOk = false;
                }
            }
            // Duplicate sections appear only when there are duplicates; if currencyinfo is
            // missing, these lists stay empty.
            if (multipleNumericCodes.size() > 0) {
                isOk = false;
                writer.printf("Numeric codes with multiple messages for them: %d\n", multipleNumericCodes.size());
                writer.print(multipleNumericCodes.stream().map(s -> Short.toString(s)).collect(Collectors.joining(", ")));
                writer.println();
            }

            if (multipleMnemonics.size() > 0) {
                isOk = false;
                writer.printf("Currencies with multiple messages for them: %d\n", multipleMnemonics.size());
                writer.print(multipleMnemonics.stream().map(CharSequence::toString).collect(Collectors.joining(", ")));
                writer.println();
            }
            // The mapping section needs both streams, because validateCurrencies returns before
            // filling its lists when either one is missing.
            if (!currenciesIsNull && !currencyinfoIsNull) {
                writer.printf("currencies with no messages for them: %d\n", absentCurrencies.size());
                if (absentCurrencies.size() > 0) {
                    writer.print(String.join(", ", absentCurrencies));
                    writer.println();
                }
                writer.printf("currencies with messages marked as deleted: %d\n", deletedCurrencies.size());
                if (deletedCurrencies.size() > 0) {
                    writer.print(String.join(", ", deletedCurrencies));
                    writer.println();
                }
            } else {
                if (currencyinfoIsNull) {
                    writer.printf("There is no %s stream.\n", config.streams.currencyinfo);
                    isOk = false;
                }
                if (currenciesIsNull) {
                    writer.printf("There is no %s stream.\n", config.streams.currencies);
                    isOk = false;
                }
            }
            if (eventsIsNull) {
                writer.printf("There is no stream %s.\n", config.streams.events);
                isOk = false;
            } else {
                // An events stream with no conflicting pairs, including an empty stream, is
                // reported as valid.
                if (conflictEvents.size() == 0) {
                    writer.printf("Stream %s is valid.\n", config.streams.events);
                } else {
                    writer.printf("Messages with conflicts in %s stream (sequenceNumber field value is larger than previous'): \n",
                            config.streams.events);
                    conflictEvents.forEach(writer::println);
                }
            }
            return isOk;
        }
    }

    /**
     * The validators must all run before generateReport, because the report reads only the fields
     * they fill. validateCurrenciesUniqueness skips silently when currencyinfo is missing and
     * leaves that report to validateCurrencies.
     */
    public void run() {
        String timebaseUrl = getMandatoryArgValue("-db");
        File outDir = getMandatoryFileArg("-out");

        try (DXTickDB db = TickDBFactory.openFromUrl(timebaseUrl, true)) {
            validateVendors(db);
            validateCurrenciesUniqueness(db);
            validateCurrencies(db);
            validateEvents(db);
            try {
                IOUtil.mkDirIfNeeded(outDir);
                // The pattern uses only hyphens and a literal T as separators, so each run writes
                // a new file named by its start time down to the millisecond.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss-SSS");
                String name = String.format("validation-report-%s.txt", sdf.format(new Date()));
                Path path = outDir.toPath().resolve(name);
                // A true result exits with status 0; any important error exits with status 1.
                if (generateReport(path)) {
                    System.out.println("There were no important errors. Check validation-report.txt for more information.");
                    System.exit(0);
                } else {
                    System.out.println("There were some important errors. Check validation-report.txt for more information.");
                    System.exit(1);
                }
            } catch (FileNotFoundException exc) {
                // If the report file cannot be created, the trace is printed and the run fails.
                exc.printStackTrace();
                System.exit(1);
            }
        }
    }

    public static void main(String[] args) {
        new DataValidator(args).start();
    }

    /**
     * Maps the YAML at url onto Configuration with Jackson; an IOException prints its stack trace
     * and the method returns null.
     */
    public static Configuration getConfig(final URL url) {
        try {
            ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
            return mapper.readValue(url, Configuration.class);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Mirrors streams.yaml: a top-level streams object whose fields name the streams to check.
     */
    public static class Configuration {
        public Streams streams;
    }

    public static class Streams {
        public String vendors;
        public String currencyinfo;
        public String currencies;
        public String events;

        public DXTickStream getVendors(DXTickDB db) {
            return db.getStream(vendors);
        }

        public DXTickStream getCurrencyInfo(DXTickDB db) {
            return db.getStream(currencyinfo);
        }

        public DXTickStream getCurrencies(DXTickDB db) {
            return db.getStream(currencies);
        }

        public DXTickStream getEvents(DXTickDB db) {
            return db.getStream(events);
        }

        /**
         * Security streams use the key pattern securities.<vendor symbol>, so vendor X maps to
         * securities.X.
         */
        public DXTickStream getSecurities(DXTickDB db, CharSequence vendor) {
            return db.getStream("securities." + vendor);
        }
    }

    /**
     * Occurrence counter keyed by value, fed as a Consumer by the uniqueness check.
     */
    private static class Counter<T> implements Consumer<T> {

        private Map<T, MutableInt> map = new HashMap<>();

        @Override
        public void accept(T t) {
            // The first time a key is seen, a counter starting at 0 is created and incremented to
            // 1.
            map.computeIfAbsent(t, k -> new MutableInt(0)).increment();
        }

        public int getCount(T t) {
            // Only valid for keys already accepted: for other keys map.get returns null, and
            // calling get on it throws.
            return map.get(t).get();
        }

        public Set<T> keySet() {
            return map.keySet();
        }

        public Stream<Map.Entry<T, MutableInt>> stream() {
            return map.entrySet().stream();
        }
    }
}
