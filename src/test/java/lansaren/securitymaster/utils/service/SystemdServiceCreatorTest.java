/*
 * Tests SystemdServiceCreator, which writes a systemd unit file and an installer script, both
 * through main and by calling generate directly. The checks cover class-path mode against jar
 * mode, the default user and file name, and two refusals that must leave the output folder empty.
 */
package lansaren.securitymaster.utils.service;

import lansaren.securitymaster.JavaProcess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

public class SystemdServiceCreatorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesUnitAndInstaller() throws Exception {
        Path out = tmp.newFolder().toPath();
        // -cp takes no value here: it picks class-path mode, so the unit runs the jar path with
        // -cp and the -mc main class, after the -vmo options.
        SystemdServiceCreator.main(new String[]{"-jp", "/opt/app/app.jar", "-cp", "-mc", "a.Main", "-u", "svc",
                "-sn", "app", "-vmo", "-Xmx1g", "-p", out.toString()});

        String unit = new String(Files.readAllBytes(out.resolve("app.service")));
        // The working directory is the parent folder of the jar.
        assertTrue(unit, unit.contains("User=svc") && unit.contains("WorkingDirectory=/opt/app"));
        assertTrue(unit, unit.contains("-Xmx1g -cp /opt/app/app.jar a.Main"));
        assertTrue(unit, unit.contains("Description=app jar service"));
        String installer = new String(Files.readAllBytes(out.resolve("app_installer.sh")));
        assertTrue(installer, installer.contains("app.service"));
    }

    @Test
    public void defaultsToJarModeAndRoot() throws Exception {
        Path out = tmp.newFolder().toPath();
        // Null arguments take defaults: jar mode, user root, and generated_service as the unit
        // name.
        Path unit = new SystemdServiceCreator().generate(out.resolve("x.jar"), null, out, null, null, null, null, null);
        String text = new String(Files.readAllBytes(unit));
        assertTrue(text, text.contains("User=root") && text.contains("-jar " + out.resolve("x.jar")));
        assertTrue(unit.endsWith("generated_service.service"));
    }

    @Test
    public void refusesBothModes() throws Exception {
        Path out = tmp.newFolder().toPath();
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> SystemdServiceCreator.main(new String[]{"-jp", "x.jar", "-cp", "-jar", "-p", out.toString()}));
        assertEquals("Chosen more than one mode.", e.getMessage());
        assertArrayEquals(new String[0], out.toFile().list());
    }

    @Test
    public void jarPathIsRequired() throws Exception {
        Path out = tmp.newFolder().toPath();
        // Runs in a child process so that the exit code 1 from the missing -jp can be read without
        // ending the test JVM.
        JavaProcess run = JavaProcess.run(Collections.emptyList(), SystemdServiceCreator.class, "-u", "svc", "-p", out.toString());
        assertEquals(1, run.exitCode);
        assertTrue(run.output, run.output.contains("jarpath is necessary option"));
        assertArrayEquals(new String[0], out.toFile().list());
    }
}
