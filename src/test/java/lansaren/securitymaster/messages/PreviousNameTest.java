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
 * Its nested messages sit in the messages package, as ClassProcessor only reads renames there.
 */
public class PreviousNameTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @PreviousName("lansaren.securitymaster.messages.OldQuote")
    public static class Quote extends InstrumentMessage {
        private double price;
        private double size;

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

        public double getSize() {
            return size;
        }
    }

    @Test
    public void listsOldTypeAndFieldNames() {
        Changes changes = ClassProcessor.getClassInfo(java.util.Arrays.asList(Quote.class, Plain.class));
        RecordClassInfo info = changes.changes.get(Quote.class.getName());
        assertEquals(Collections.singletonMap(Quote.class.getName(), "lansaren.securitymaster.messages.OldQuote"), info.typesMapping);
        assertEquals(Collections.singletonMap("price", "cost"), info.fieldsMapping);
        assertNull(changes.changes.get(Plain.class.getName()));
    }

    @Test
    public void writerOutputReadsBack() throws Exception {
        ClassInfoWriter.main(new String[]{tmp.getRoot().getPath()});
        try (InputStream in = new FileInputStream(tmp.getRoot().toPath().resolve("changes.json").toFile())) {
            Map<String, RecordClassInfo> read = new ClassInfoReader().read(in);
            assertEquals(ClassProcessor.getClassInfo().changes.keySet(), read.keySet());
        }
    }
}
