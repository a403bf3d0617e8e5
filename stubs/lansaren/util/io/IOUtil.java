// Stand-in for the outside utility library (lansaren.util), which no registry serves.
package lansaren.util.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class IOUtil {

    private IOUtil() {
    }

    /** Creates the directory and its parents unless it exists; throws UncheckedIOException on failure. */
    public static void mkDirIfNeeded(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new UncheckedIOException(new IOException("Cannot create directory " + dir));
        }
    }
}
