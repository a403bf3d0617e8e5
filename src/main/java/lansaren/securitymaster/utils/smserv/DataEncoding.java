/*
 * Names the value sent as the @dataEncoding request parameter. toString returns the constant's
 * text.
 */
package lansaren.securitymaster.utils.smserv;

public enum DataEncoding {
    NATIVE("NATIVE"),
    STANDARD("STANDARD");

    private final String name;

    DataEncoding(String string) {
        name = string;
    }

    @Override
    public String toString() {
        return name;
    }
}
