/*
 * Writes the rename metadata gathered by ClassProcessor.getClassInfo as pretty-printed JSON, and
 * lists message class names derived from schema file names.
 */
package lansaren.securitymaster.utils.reflection;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ClassInfoWriter {
    private static final ObjectWriter WRITER = new ObjectMapper().writerWithDefaultPrettyPrinter();

    public static List<String> getAllClasses() {
        File dir = Paths.get("schema", "Lansaren", "SecurityMaster", "Messages").toFile();
        List<String> result = new ArrayList<>();
        // The schema path is relative to the working directory; listFiles returns null when it is
        // missing or not a directory, so requireNonNull then throws NullPointerException.
        for (File file: Objects.requireNonNull(dir.listFiles())) {
            // Drops the last four characters of the file name, so "Foo.xml" becomes
            // lansaren.securitymaster.messages.Foo.
            result.add("lansaren.securitymaster.messages." + file.getName().substring(0, file.getName().length() - 4));
        }
        return result;
    }

    public static void printToFile(File file) throws IOException {
        WRITER.writeValue(file, ClassProcessor.getClassInfo());
    }

    public static void main(String[] args) throws IOException {
        // args[0] is the output directory; the JSON always goes to changes.json inside it,
        // replacing any file already there.
        Path path = Paths.get(args[0]);
        File changes = path.resolve("changes.json").toFile();
        printToFile(changes);
    }
}
