/*
 * Command-line tool that writes three service-related files into the output directory: a
 * security-master service file tagged with the port, an update-utility service file and an
 * update-utility timer file. The two service files come from class-path templates with USER,
 * INST_DIR and PORT substituted. The timer template is copied unchanged.
 */
package lansaren.securitymaster.utils.installer;

import lansaren.util.cmdline.DefaultApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

public class ServicesGenerator extends DefaultApplication {

    /**
     * These constants build both the output file names and the class-path template names.
     */
    private static final String UPDATE = "update-utility";
    private static final String SECURITY_MASTER = "security-master";
    private static final String SERVICE = ".service";
    private static final String TIMER = ".timer";

    protected ServicesGenerator(String[] args) {
        super(args);
    }

    @Override
    protected void run() {

        String portS = getMandatoryArgValue("-port");
        int port = Integer.parseInt(portS);
        // "root" is the default given to getArgValue when -user is omitted.
        String user = getArgValue("-user", "root");
        File outDir = getFileArg("-out");
        String instDir = getMandatoryArgValue("-instDir");

        generateSecurityMaster(user, instDir, port, outDir);
        generateUpdateService(user, instDir, outDir);
        generateUpdateTimer(outDir);

    }

    public void generateSecurityMaster(String user, String instDir, int port, File destination) {
        Utils.writeToFile(destination.toPath().resolve(getSecurityMasterServiceName(port)).toFile(), generateSecurityMasterText(user, instDir, port));
    }

    public void generateUpdateService(String user, String instDir, File destination) {
        Utils.writeToFile(destination.toPath().resolve(getUpdateServiceName()).toFile(), generateUpdateServiceText(user, instDir));
    }

    /**
     * The timer file gets no substitution, so the template text is written exactly as loaded.
     */
    public void generateUpdateTimer(File destination) {
        Utils.writeToFile(destination.toPath().resolve(getUpdateTimerName()).toFile(), getUpdateTimerTemplate());
    }

    public String generateUpdateServiceText(String user, String instDir) {
        Map<String, String> args = new HashMap<>();

        args.put("USER", user);
        args.put("INST_DIR", instDir);
        StringSubstitutor substitutor = new StringSubstitutor(args);

        String template = getUpdateServiceTemplate();
        return substitutor.replace(template);
    }

    public String generateSecurityMasterText(String user, String instDir, int port) {
        Map<String, String> args = new HashMap<>();

        args.put("USER", user);
        args.put("INST_DIR", instDir);
        args.put("PORT", Integer.toString(port));

        StringSubstitutor substitutor = new StringSubstitutor(args);

        String template = getSecurityMasterTemplate();
        return substitutor.replace(template);
    }

    private String getUpdateServiceName() {
        return UPDATE + SERVICE;
    }

    private String getUpdateTimerName() {
        return UPDATE + TIMER;
    }

    /**
     * Port 8080 gives "security-master-8080.service", while the template name stays
     * "security-master.service". Different ports therefore produce separate files from one
     * template.
     */
    private String getSecurityMasterServiceName(int port) {
        return SECURITY_MASTER + "-" + port + SERVICE;
    }

    private String getSecurityMasterTemplate() {
        return Utils.getTemplate(SECURITY_MASTER + SERVICE);
    }

    private String getUpdateServiceTemplate() {
        return Utils.getTemplate(UPDATE + SERVICE);
    }

    private String getUpdateTimerTemplate() {
        return Utils.getTemplate(UPDATE + TIMER);
    }

    public static void main(String[] args) {
        new ServicesGenerator(args).start();
    }
}
