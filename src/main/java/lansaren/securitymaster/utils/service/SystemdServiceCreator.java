/*
 * Generates a systemd unit file and a matching installer shell script for running a jar, either
 * from command-line options through main or by a direct call to the public generate method. main
 * parses the options with Apache Commons CLI and handles help and the required jarpath; then the
 * instance generate(CommandLine) turns the options into arguments for the public generate. That
 * method fills a default for each null argument and calls generateUnchecked, which writes both
 * files into the output directory. Each file's text comes from a classpath template filled by
 * String.format, and each template is read once per instance and cached.
 */
package lansaren.securitymaster.utils.service;

import com.sun.istack.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class SystemdServiceCreator {
    /**
     * Short option names. The same constants register the options in OPTIONS and query the parsed
     * CommandLine, so the two always agree.
     */
    private final static String JAR_PATH = "jp";
    private final static String MAIN_CLASS = "mc";
    private final static String CLASSPATH = "cp";
    private final static String JAR = "jar";
    private final static String PATH = "p";
    private final static String VM_OPTIONS = "vmo";
    private final static String HELP = "h";
    private final static String USER = "u";
    private final static String SERVICE_NAME = "sn";
    private final static String DESCRIPTION = "d";

    private final static DefaultParser PARSER = new DefaultParser();
    /**
     * Classpath resource paths, loaded through the class loader. Their contents are String.format
     * patterns filled by getService and getInstaller.
     */
    private final static String SERVICE_TEMPLATE_PATH = "service/systemd.service";
    private final static String INSTALLER_TEMPLATE_PATH = "service/systemd_installer.sh";

    /**
     * jp, mc, p, u, vmo, sn and d take a value, while cp, jar and h are plain flags. The jar
     * option has no long form.
     */
    private final static Options OPTIONS = new Options()
            .addOption(JAR_PATH, "jarpath", true, "jar to launch")
            .addOption(MAIN_CLASS, "mainclass", true, "Main Class of jar")
            .addOption(CLASSPATH, "classpath", false, "launch with jar in classpath")
            .addOption(JAR, false, "launch with -jar")
            .addOption(PATH, "path", true, "path to output shell file")
            .addOption(USER, "user", true, "user, under which to launch the service")
            .addOption(VM_OPTIONS, "vmoptions", true, "JVM options in format \"-Dv1=value1 -Dv2=value2 ...\".")
            .addOption(SERVICE_NAME, "servicename", true, "name of service")
            .addOption(DESCRIPTION, "description", true, "description of the service")
            .addOption(HELP, "help", false, "prints help");

    /**
     * Per-instance caches of the template text. They are null until the matching getter first
     * reads the resource.
     */
    private String serviceTemplate = null;
    private String installerTemplate = null;

    /**
     * Fills the service template with seven arguments in a fixed order, so the template's format
     * specifiers must follow it. The working directory is the parent of the absolute jar path: run
     * from /opt with jarPath app/x.jar, it is /opt/app and the jar path is /opt/app/x.jar. A null
     * main class is passed as an empty string.
     */
    public String getService(Path jarPath,
                             String user,
                             JarLaunchMode mode,
                             String mainClass,
                             String jvmOptions,
                             String description) {
        String serviceTemplate = getServiceTemplate();
        return String.format(serviceTemplate,
                description, //description
                user, // user
                jarPath.toAbsolutePath().getParent().toAbsolutePath(), //WorkingDirectory
                jvmOptions, //JVM Options
                mode.toString(), //-jar or -cp, etc.
                jarPath.toAbsolutePath(), //<path-to-jar>
                mainClass != null ? mainClass : ""); // main class
    }


    /**
     * The installer template takes one argument, the full unit name such as myapp.service.
     */
    public String getInstaller(String fullServiceName) {
        return String.format(getInstallerTemplate(), fullServiceName);
    }

    public String getServiceTemplate() {
        if (serviceTemplate == null) {
            serviceTemplate = getResourceTemplate(SERVICE_TEMPLATE_PATH);
        }
        return serviceTemplate;
    }

    public String getInstallerTemplate() {
        if (installerTemplate == null) {
            installerTemplate = getResourceTemplate(INSTALLER_TEMPLATE_PATH);
        }
        return installerTemplate;
    }

    /**
     * Joins the resource's lines with "\n", which drops the final line terminator, so lines "a"
     * and "b" give "a\nb". A missing resource throws RuntimeException. An empty resource has no
     * lines, so reduce returns an empty Optional and the process exits with status 1.
     */
    private String getResourceTemplate(String resourcePath) {
        InputStream stream = SystemdServiceCreator.class.getClassLoader().getResourceAsStream(resourcePath);
        if (stream == null)
            throw new RuntimeException("Could not find resources.");
        Optional<String> optional;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            optional = reader.lines().reduce((x, y) -> String.join("\n", x, y));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!optional.isPresent()) {
            System.out.println("Something went wrong in reading service template.");
            System.exit(1);
        }
        return optional.get();
    }

    /**
     * jarPath is the only required argument. The defaults are user root, an empty main class,
     * service name generated_service, mode JAR, the current directory as output path, empty VM
     * options, and a description "<name> jar service". With every optional argument null, this
     * writes generated_service.service and generated_service_installer.sh in the working directory
     * and returns the path of the .service file.
     */
    public Path generate(Path jarPath, @Nullable String user, @Nullable Path path,
                         @Nullable JarLaunchMode mode, @Nullable String mainClass,
                         @Nullable String serviceName, @Nullable String vmOptions,
                         @Nullable String description) throws IOException {
        if (jarPath == null)
            throw new RuntimeException("path to jar is null");
        String actUser = user == null ? "root" : user;
        String actMainClass = mainClass == null ? "" : mainClass;
        String actServiceName = serviceName == null ? "generated_service" : serviceName;
        JarLaunchMode actMode = mode == null ? JarLaunchMode.JAR : mode;
        Path actPath = path == null ? Paths.get("") : path;
        String actVmOptions = vmOptions == null ? "" : vmOptions;
        String actDescription = description == null ? String.format("%s jar service", actServiceName) : description;
        return generateUnchecked(jarPath, actUser, actPath, actMode, actMainClass, actServiceName, actVmOptions, actDescription);
    }

    private Path generateUnchecked(Path jarPath, String user, Path path, JarLaunchMode mode, String mainClass, String serviceName, String vmOptions, String description) throws IOException {

        String service = getService(jarPath, user, mode, mainClass, vmOptions, description);

        String fullServiceName = serviceName + ".service";

        Path serviceFile = path.resolve(fullServiceName);

        // PrintWriter creates or truncates the file and throws FileNotFoundException when it
        // cannot be opened. The service file is written first, so if the installer then fails, the
        // service file stays on disk.
        try(PrintWriter serviceWriter = new PrintWriter(serviceFile.toFile())) {
            serviceWriter.print(service);
        }

        Path installerFile = path.resolve(serviceName + "_installer.sh");

        try(PrintWriter installerWriter = new PrintWriter(installerFile.toFile())) {
            installerWriter.print(getInstaller(fullServiceName));
        }
        return serviceFile;
    }

    private static void printHelp() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("CreateJarService", OPTIONS);
    }

    /**
     * On a parse error this prints the stack trace and the help, then exits with status 1. As a
     * result, any value it returns is non-null.
     */
    private static CommandLine parse(String[] args) {
        CommandLine cmd = null;
        try {
            cmd = PARSER.parse(OPTIONS, args);
        } catch (ParseException exc) {
            exc.printStackTrace();
            printHelp();
            System.exit(1);
        }
        return cmd;
    }

    /**
     * jarpath is the only option checked here. Without it the process prints help and exits with
     * status 1.
     */
    public static void validateArgs(CommandLine cmd) {
        if (!cmd.hasOption(JAR_PATH)) {
            System.out.println("jarpath is necessary option");
            printHelp();
            System.exit(1);
        }
    }

    /**
     * Options that are not given stay null and get their defaults in the public generate. Setting
     * both cp and jar is rejected, and setting neither means jar. A missing p option becomes the
     * empty path, which is the current directory.
     */
    private void generate(CommandLine cmd) throws IOException {
        Path jarPath = Paths.get(cmd.getOptionValue(JAR_PATH));
        String user = cmd.getOptionValue(USER);
        String mainClass = cmd.getOptionValue(MAIN_CLASS);
        String serviceName = cmd.getOptionValue(SERVICE_NAME);
        boolean jar = cmd.hasOption(JAR);
        boolean cp = cmd.hasOption(CLASSPATH);
        if (cp && jar)
            throw new RuntimeException("Chosen more than one mode.");
        if (!cp && !jar)
            jar = true;
        JarLaunchMode mode = jar ? JarLaunchMode.JAR : JarLaunchMode.CLASSPATH;
        Path path = Paths.get(cmd.getOptionValue(PATH, ""));
        String jvmOptions = cmd.getOptionValue(VM_OPTIONS);
        String description = cmd.getOptionValue(DESCRIPTION);
        generate(jarPath, user, path, mode, mainClass, serviceName, jvmOptions, description);
    }

    public static void main(String[] args) throws IOException {
        CommandLine cmd = parse(args);
        // Help is checked before validateArgs, so -h works without jarpath.
        if (cmd.hasOption(HELP)) {
            printHelp();
            System.exit(0);
        }
        validateArgs(cmd);
        SystemdServiceCreator creator = new SystemdServiceCreator();
        creator.generate(cmd);
    }

    /**
     * toString returns the java command-line switch that getService puts into the template, -jar
     * or -cp.
     */
    public enum JarLaunchMode {
        JAR, CLASSPATH;

        @Override
        public String toString() {
            switch (this) {
                case JAR:
                    return "-jar";
                case CLASSPATH:
                    return "-cp";
                default:
                    return "invalid";
            }
        }
    }
}
