/*
 * Static helpers for the installers. They derive install-layout path strings under
 * instDir/update-utility and instDir/server, load template text from the class path or a file, and
 * write text to files. Every IOException is rethrown as UncheckedIOException, so callers need no
 * checked handling.
 */
package lansaren.securitymaster.utils.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.stream.Collectors;

public class Utils {
    public final static String UPDATE_UTILITY_DIR = "update-utility";
    public final static String REPORTS_DIR = "reports";
    public final static String BACKUPS_DIR = "backups";
    public final static String LOGS = "logs";
    public final static String UPDATE_LOGS_ARCHIVE_DIR = "logs-archive";
    public final static String CURRENCY_CODES = "CurrencyCodes.xml";
    public final static String VENDOR_SECURITIES = "VendorSecurities";
    public final static String SERVER = "server";

    /**
     * The getters from here to getVendorSecurities resolve names under instDir/update-utility and
     * return them as strings for template substitution.
     */
    static String getReportsDir(Path instDir) {
        return getUpdateUtilityDir(instDir).resolve(REPORTS_DIR).toString();
    }

    static String getBackupsDir(Path instDir) {
        return getUpdateUtilityDir(instDir).resolve(BACKUPS_DIR).toString();
    }

    static String getUpdateLogsDir(Path instDir) {
        return getUpdateUtilityDir(instDir).resolve(LOGS).toString();
    }

    static String getUpdateLogsArchiveDir(Path instDir) {
        return getUpdateUtilityDir(instDir).resolve(UPDATE_LOGS_ARCHIVE_DIR).toString();
    }

    static String getCurrencyCodes(Path instDir) {
        return getUpdateUtilityDir(instDir).resolve(CURRENCY_CODES).toString();
    }

    static String getVendorSecurities(Path instDir) {
        return getUpdateUtilityDir(instDir).resolve(VENDOR_SECURITIES).toString();
    }

    static String getServerLogsDir(Path instDir) {
        return getServerDir(instDir).resolve(LOGS).toString();
    }

    static Path getServerDir(Path instDir) {
        return instDir.resolve(SERVER);
    }

    static Path getUpdateUtilityDir(Path instDir) {
        return instDir.resolve(UPDATE_UTILITY_DIR);
    }

    /**
     * Class loader resource names use '/', e.g. "run-server.template" becomes
     * "lansaren/securitymaster/utils/installer/run-server.template".
     */
    static String getTemplateLocation(String filename) {
        // The package comes from ServicesGenerator, which shares this package with Utils, so the
        // templates must sit beside these classes on the class path.
        String packageName = ServicesGenerator.class.getPackage().getName();
        String pathToPackage = packageName.replace('.', '/');
        return pathToPackage + '/' + filename;
    }

    /**
     * A missing resource makes requireNonNull throw NullPointerException. Lines are joined with
     * "\n", so "\r\n" endings become "\n" and a final newline is dropped. The text is decoded with
     * the platform default charset.
     */
    static String getTemplate(String templateName) {
        String filename = getTemplateLocation(templateName);
        try (InputStream inputStream = ServicesGenerator.class.getClassLoader().getResourceAsStream(filename)) {
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(inputStream)))) {
                return bufferedReader.lines().collect(Collectors.joining("\n"));
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Uses the same line joining and default charset as the resource version; a missing file
     * surfaces as UncheckedIOException.
     */
    static String getTemplate(File templateFile) {
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(templateFile))) {
           return bufferedReader.lines().collect(Collectors.joining("\n"));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * The parent directory must already exist; otherwise FileWriter fails and the error surfaces
     * as UncheckedIOException. An existing file is overwritten.
     */
    static void writeToFile(File file, String text) {
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
