/*
 * Runs the two installer generators with command-line style arguments and reads back the files
 * they write into a temporary folder. read fails whenever a written file still holds a ${
 * placeholder, so every template variable must have been filled. The other checks only look for
 * substrings built from the arguments.
 */
package lansaren.securitymaster.utils.installer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InstallerGeneratorsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String read(File dir, String name) throws Exception {
        String text = new String(Files.readAllBytes(dir.toPath().resolve(name)));
        assertFalse(name + " keeps a placeholder", text.contains("${"));
        return text;
    }

    @Test
    public void scriptsGeneratorFillsEveryTemplate() throws Throwable {
        File out = tmp.newFolder("out");
        Path template = tmp.newFile("utility.xml").toPath();
        // The template holds each placeholder the scripts generator fills; the written copy is
        // named after the -name value, so fx gives fx.xml.
        Files.write(template, "<c backups=\"${BACKUPS}\" logs=\"${LOGS}\" archive=\"${LOGS_ARCHIVE}\" reports=\"${REPORTS}\" codes=\"${CURRENCY_CODES}\" tb=\"${TIMEBASE}\" vs=\"${VENDOR_SECURITIES}\"/>".getBytes());

        new ScriptsGenerator(new String[]{"-port", "8090", "-name", "fx", "-master", "dxtick://m:8011", "-slave", "dxtick://s:8011",
                "-out", out.getPath(), "-instDir", "/opt/sm", "-configTemplate", template.toString()}).run();

        String yaml = read(out, "application.yaml");
        assertTrue(yaml.contains("8090") && yaml.contains("dxtick://m:8011") && yaml.contains("dxtick://s:8011"));
        String launcher = read(out, "update-launcher.sh");
        assertTrue(launcher.contains("http://localhost:8090") && launcher.contains("/opt/sm") && launcher.contains("fx.xml"));
        String config = read(out, "fx.xml");
        // The tb attribute takes the -slave URL, not -master, and the backups path is built under
        // -instDir.
        assertTrue(config.contains("backups=\"/opt/sm/update-utility/backups\"") && config.contains("tb=\"dxtick://s:8011\""));
        assertTrue(read(out, "gflog.xml").contains("/opt/sm/server/logs"));
        assertTrue(read(out, "run-server.sh").contains("/opt/sm/server"));
    }

    @Test
    public void servicesGeneratorWritesUnitsWithRootByDefault() throws Exception {
        File out = tmp.newFolder("units");
        // No -user option is given, so both units must run as root.
        new ServicesGenerator(new String[]{"-port", "8090", "-out", out.getPath(), "-instDir", "/opt/sm"}).run();

        String server = read(out, "security-master-8090.service");
        assertTrue(server.contains("User=root") && server.contains("/opt/sm/server") && server.contains("8090"));
        String update = read(out, "update-utility.service");
        assertTrue(update.contains("User=root") && update.contains("/opt/sm/update-utility"));
        assertTrue(read(out, "update-utility.timer").contains("update-utility.service"));

        // A second run into the same folder with another port writes a unit under a new name,
        // since the port is part of the file name.
        new ServicesGenerator(new String[]{"-port", "8091", "-user", "sm", "-out", out.getPath(), "-instDir", "/opt/sm"}).run();
        assertTrue(read(out, "security-master-8091.service").contains("User=sm"));
    }
}
