/*
 * Test helper that starts a main class in a child JVM, waits for it, and returns its exit code
 * together with its combined stdout and stderr. The child uses the same java binary and classpath
 * as the test JVM. Its output goes to a temporary log file, which is read once the child has
 * ended.
 */
package lansaren.securitymaster;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class in a new JVM with the test classpath, for programs that end with System.exit.
 * A program still running after a minute is killed.
 */
public class JavaProcess {
    public final int exitCode;
    public final String output;

    private JavaProcess(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    /**
     * jvmOptions sit between the classpath and the main class, so the child JVM takes them as its
     * own options; args follow the class name as program arguments.
     */
    public static JavaProcess run(List<String> jvmOptions, Class<?> mainClass, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.addAll(jvmOptions);
        command.add(mainClass.getName());
        command.addAll(Arrays.asList(args));
        File log = File.createTempFile("java-process", ".log");
        log.deleteOnExit();
        // Merging stderr into the log keeps error text, such as a failure message printed before
        // exiting, in output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // On timeout the child is killed and waited for again, because exitValue throws while the
        // process is still alive.
        if (!process.waitFor(1, TimeUnit.MINUTES))
            process.destroyForcibly().waitFor();
        return new JavaProcess(process.exitValue(), Files.readString(log.toPath()));
    }
}
