/*
 * Checked exception for a symbol the vendor does not know, keeping both names for the caller. For
 * vendor "V" and symbol "S" the message is "Unknown symbol 'S' for vendor 'V'".
 */
package lansaren.securitymaster.utils.smserv.exceptions;

public class UnknownSymbolException extends Exception {

    private final String vendor;

    private final String symbol;

    public UnknownSymbolException(String vendor, String symbol) {
        super(String.format("Unknown symbol '%s' for vendor '%s'", symbol, vendor));
        this.vendor = vendor;
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getVendor() {
        return vendor;
    }
}
