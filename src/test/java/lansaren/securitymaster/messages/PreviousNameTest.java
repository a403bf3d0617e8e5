/*
 * Checks that @PreviousName renames on message classes and on their getters are gathered into a
 * Changes model. Also checks that the changes.json written by ClassInfoWriter reads back through
 * ClassInfoReader to the same mapping.
 */
package lansaren.securitymaster.messages;

import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.securitymaster.utils.reflection.ClassInfoReader;
import lansaren.securitymaster.utils.reflection.ClassInfoWriter;
import lansaren.securitymaster.utils.reflection.ClassProcessor;
import lansaren.securitymaster.utils.reflection.model.Changes;
import lansaren.securitymaster.utils.reflection.model.RecordClassInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Its nested messages sit in the messages package, as ClassProcessor only reads renames there;
 * Quote's @Vendors makes it a record class that ClassInfoWriter finds.
 */
public class PreviousNameTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Renamed both as a class, from OldQuote in the same package, and in its price getter.
     */
    @Vendors("KRAKEN")
    @PreviousName("lansaren.securitymaster.messages.OldQuote")
    public static class Quote extends InstrumentMessage {
        private double price;
        private double size;

        /**
         * The old name Cost is expected in the field map in lower case, keyed by the field name
         * price taken from getPrice.
         */
        @PreviousName("Cost")
        public double getPrice() {
            return price;
        }

        public double getSize() {
            return size;
        }
    }

    public static class Plain extends InstrumentMessage {
        private double size;
        private double spread;

        public double getSize() {
            return size;
        }
    }

    @Test
    public void listsOldTypeAndFieldNames() {
        // Only classes with a rename get a key in changes.changes, so the lookup for Plain is
        // expected to return null.
        Changes changes = ClassProcessor.getClassInfo(java.util.Arrays.asList(Quote.class, Plain.class));
        assertQuoteRenames(changes.changes.get(Quote.class.getName()));
        assertNull(changes.changes.get(Plain.class.getName()));
    }

    private static void assertQuoteRenames(RecordClassInfo info) {
        // typesMapping goes from the current class name to the old one; size is not annotated, so
        // it is absent from fieldsMapping.
        assertEquals(Collections.singletonMap(Quote.class.getName(), "lansaren.securitymaster.messages.OldQuote"), info.typesMapping);
        assertEquals(Collections.singletonMap("price", "cost"), info.fieldsMapping);
    }

    @Test
    public void writerOutputReadsBack() throws Exception {
        // The writer takes the output folder as its first argument and writes changes.json into
        // it.
        ClassInfoWriter.main(new String[]{tmp.getRoot().getPath()});
        try (InputStream in = new FileInputStream(tmp.getRoot().toPath().resolve("changes.json").toFile())) {
            Map<String, RecordClassInfo> read = new ClassInfoReader().read(in);
            // The key set is expected to hold Quote alone; Plain, which lacks @Vendors, is not
            // written.
            assertEquals(Collections.singleton(Quote.class.getName()), read.keySet());
            assertQuoteRenames(read.get(Quote.class.getName()));
        }
    }
}
