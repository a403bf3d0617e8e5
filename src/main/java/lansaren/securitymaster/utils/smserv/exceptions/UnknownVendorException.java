/*
 * Checked exception for an unrecognised vendor, keeping its name. For "V" the message is "Unknown
 * vendor 'V'".
 */
package lansaren.securitymaster.utils.smserv.exceptions;

public class UnknownVendorException extends Exception {

    private final String vendor;

    public UnknownVendorException(String vendor) {
        super(String.format("Unknown vendor '%s'", vendor));
        this.vendor = vendor;
    }

    public String getVendor() {
        return vendor;
    }
}
