/*
 * Command-line tool that renders five installation files from templates and writes them into the
 * output directory. Each generateX method calls generateXText, which fills a placeholder map and
 * applies StringSubstitutor to a template, then writes the result through Utils.writeToFile. The
 * Text methods return strings without touching the disk. Most templates are class-path resources
 * named in this class; the update utility config comes from a file given on the command line.
 */
package lansaren.securitymaster.utils.installer;

import lansaren.securitymaster.messages.metadata.Version;
import lansaren.util.cmdline.DefaultApplication;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class ScriptsGenerator extends DefaultApplication  {
    protected ScriptsGenerator(String[] args) {
        super(args);
    }


    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric -port before any file is
     * written. Each generate call writes its own file, so an exception in a later step leaves the
     * earlier files written.
     */
    @Override
    protected void run() throws Throwable {
        String portS = getMandatoryArgValue("-port");
        int port = Integer.parseInt(portS);
        String name = getMandatoryArgValue("-name");
        String masterTb = getMandatoryArgValue("-master");
        String slaveTb =  getMandatoryArgValue("-slave");
        File outDir = getFileArg("-out");
        String instDir = getMandatoryArgValue("-instDir");
        File configTemplate = getMandatoryFileArg("-configTemplate");

        generateApplicationYaml(port, masterTb, slaveTb, outDir);
        generateUpdateLauncher(port, masterTb, slaveTb, instDir, name, Version.getVersion(), outDir);
        generateUpdateUtilityConfig(name, instDir, slaveTb, configTemplate, outDir);
        generateGFLogConfig(instDir, outDir);
        generateRunServer(instDir, outDir);
    }






    /**
     * FileWriter creates application.yaml in the destination directory or truncates an existing
     * one.
     */
    public void generateApplicationYaml(int port, String masterTbLocation, String slaveTbLocation, File destination) {
        String yaml = generateApplicationYamlText(port, masterTbLocation, slaveTbLocation);

        Utils.writeToFile(destination.toPath().resolve("application.yaml").toFile(), yaml);
    }

    /**
     * StringSubstitutor replaces ${KEY} markers by default, so "${PORT}" becomes "8080" for port
     * 8080. Markers with no entry in the map are left unchanged.
     */
    public String generateApplicationYamlText(int port, String masterTbLocation, String slaveTbLocation) {
        Map<String, String> args = new HashMap<>();
        args.put("PORT", Integer.toString(port));
        args.put("MASTER_TB", masterTbLocation);
        args.put("SLAVE_TB", slaveTbLocation);

        StringSubstitutor stringSubstitutor = new StringSubstitutor(args);

        String template = getApplicationYamlTemplate();

        return stringSubstitutor.replace(template);
    }

    private String getApplicationYamlTemplate() {
        return Utils.getTemplate("application-yaml.template");
    }

    public void generateUpdateLauncher(int port, String masterTbLocation, String slaveTbLocation, String instDir, String name, String version, File destination) {
        String launcher = generateUpdateLauncherText(port, masterTbLocation, slaveTbLocation, instDir, name, version);
        Utils.writeToFile(destination.toPath().resolve("update-launcher.sh").toFile(), launcher);
    }

    public String generateUpdateLauncherText(int port, String masterTbLocation, String slaveTbLocation, String instDir, String name, String version) {
        Map<String, String> args  = new HashMap<>();
        args.put("MASTER_TB", masterTbLocation);
        args.put("SLAVE_TB", slaveTbLocation);
        args.put("INST_DIR", instDir);
        args.put("NAME", name);
        args.put("SM_URL", "http://localhost:" + port);

        StringSubstitutor stringSubstitutor = new StringSubstitutor(args);

        String template = getUpdateLauncherTemplate();

        return stringSubstitutor.replace(template);
    }

    private String getUpdateLauncherTemplate() {
        return Utils.getTemplate("update-launcher.template");
    }

    /**
     * The output name comes from the name argument, so "fx" writes fx.xml. The template is read
     * from a file path, not the class path.
     */
    public void generateUpdateUtilityConfig(String name, String instDir, String slaveTbLocation, File configTemplate, File out) {
        String utilityConfig = generateUpdateUtilityConfigText(instDir, slaveTbLocation, configTemplate);

        Utils.writeToFile(out.toPath().resolve(name + ".xml").toFile(), utilityConfig);
    }

    /**
     * Every path except TIMEBASE sits under instDir/update-utility; for example, instDir "/opt/sm"
     * gives BACKUPS "/opt/sm/update-utility/backups" on a Unix file system.
     */
    public String generateUpdateUtilityConfigText(String instDir, String slaveTbLocation, File configTemplate) {
        String template = Utils.getTemplate(configTemplate);
        Path instPath = Paths.get(instDir);

        Map<String, String> args = new HashMap<>();

        args.put("BACKUPS", Utils.getBackupsDir(instPath));
        args.put("LOGS", Utils.getUpdateLogsDir(instPath));
        args.put("LOGS_ARCHIVE", Utils.getUpdateLogsArchiveDir(instPath));
        args.put("REPORTS", Utils.getReportsDir(instPath));
        args.put("CURRENCY_CODES", Utils.getCurrencyCodes(instPath));
        args.put("TIMEBASE", slaveTbLocation);
        args.put("VENDOR_SECURITIES", Utils.getVendorSecurities(instPath));

        StringSubstitutor stringSubstitutor = new StringSubstitutor(args);
        return stringSubstitutor.replace(template);
    }

    public void generateGFLogConfig(String instDir, File destination) {
        String config = generateGFLogConfigText(instDir);
        Utils.writeToFile(destination.toPath().resolve("gflog.xml").toFile(), config);
    }

    public String generateGFLogConfigText(String instDir) {
        Map<String, String> args = new HashMap<>();
        // The log directory resolves to instDir/server/logs.
        args.put("LOGS_DIR", Utils.getServerLogsDir(Paths.get(instDir)));

        StringSubstitutor stringSubstitutor = new StringSubstitutor(args);

        String template = getGFLogConfigTemplate();

        return stringSubstitutor.replace(template);
    }

    private String getGFLogConfigTemplate() {
        return Utils.getTemplate("gflog-xml.template");
    }

    public void generateRunServer(String instDir, File destination) {
        String launcher = generateRunServerText(instDir);
        Utils.writeToFile(destination.toPath().resolve("run-server.sh").toFile(), launcher);
    }

    public String generateRunServerText(String instDir) {
        Map<String, String> args = new HashMap<>();
        args.put("INST_DIR", instDir);

        StringSubstitutor stringSubstitutor = new StringSubstitutor(args);

        String template = getRunServerTemplate();

        return stringSubstitutor.replace(template);
    }

    private String getRunServerTemplate() {
        return Utils.getTemplate("run-server.template");
    }

    /**
     * Builds the application from the raw command-line arguments and starts it.
     */
    public static void main(String[] args) {
        new ScriptsGenerator(args).start();
    }
}
