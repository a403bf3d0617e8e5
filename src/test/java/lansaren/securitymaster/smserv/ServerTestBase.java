/*
 * Gives each subclass test a running security-master server over its own writable copy of the
 * stubs/data folder. startServer copies the files into a JUnit temporary folder and starts the
 * server on port 0, and stopServer closes it. serverConfig sets the url of the smServer section
 * returned by ApiConfiguration.getConfig() to the chosen port. Tests can edit the copied files
 * with replaceInData before they call the server.
 */
package lansaren.securitymaster.smserv;

import lansaren.securitymaster.config.ApiConfiguration;
import lansaren.securitymaster.config.ServerConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import stub.smserver.SecurityMasterServerStub;

// Each test starts the security-master server stand-in in-process, on a free port, over a copy of
// stubs/data.
public abstract class ServerTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected SecurityMasterServerStub server;
    protected Path data;

    @Before
    public void startServer() throws Exception {
        data = tmp.newFolder("data").toPath();
        // Files.list holds an open directory handle, so it is closed by try-with-resources; only
        // the folder's direct entries are copied.
        try (Stream<Path> files = Files.list(Paths.get("stubs/data"))) {
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, data.resolve(file.getFileName()));
        }
        // Port 0 lets the server take a free port; serverConfig reads it back through port().
        server = SecurityMasterServerStub.start(0, data);
    }

    @After
    public void stopServer() {
        server.close();
    }

    protected ServerConfig serverConfig() {
        ServerConfig config = ApiConfiguration.getConfig().smServer;
        config.url = "localhost:" + server.port();
        return config;
    }

    protected void replaceInData(String file, String from, String to) throws IOException {
        Path path = data.resolve(file);
        // String.replace matches literally and replaces every occurrence, not only the first.
        Files.writeString(path, Files.readString(path).replace(from, to));
    }
}
