// Stand-in for the outside utility library (lansaren.util), which no registry serves.
package lansaren.util.cmdline;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of a command-line program taking "-name value" arguments. Names are looked up as given,
 * dash included (getArgValue("-port", ..)). An argument whose next word also starts with "-", or
 * that comes last, has no value and counts as absent.
 */
public abstract class DefaultApplication {

    private final Map<String, String> values = new HashMap<>();

    protected DefaultApplication(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-") && i + 1 < args.length && !args[i + 1].startsWith("-")) {
                values.put(args[i], args[i + 1]);
                i++;
            }
        }
    }

    protected abstract void run() throws Throwable;

    /** Runs run(); a throw prints its stack trace and ends the process with status 1. */
    public void start() {
        try {
            run();
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    public String getArgValue(String name, String defaultValue) {
        String value = values.get(name);
        return value != null ? value : defaultValue;
    }

    /** The value, or, when it is missing, prints which argument is missing and exits with status 1. */
    public String getMandatoryArgValue(String name) {
        String value = values.get(name);
        if (value == null) {
            System.err.println("Missing mandatory argument: " + name);
            System.exit(1);
        }
        return value;
    }

    public File getFileArg(String name) {
        String value = values.get(name);
        return value != null ? new File(value) : null;
    }

    public File getMandatoryFileArg(String name) {
        return new File(getMandatoryArgValue(name));
    }
}
