package lansaren.securitymaster.messages.metadata;

/**
 * The messages' format version: the jar's Implementation-Version, or null when the classes do not
 * come from a built jar (development mode).
 */
public class Version {
    public static String getVersion() {
        return Version.class.getPackage().getImplementationVersion();
    }
}
