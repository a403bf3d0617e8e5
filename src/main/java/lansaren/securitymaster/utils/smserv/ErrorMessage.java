package lansaren.securitymaster.utils.smserv;

/**
 * Body of a 404 reply from the server, read with Gson.
 */
public class ErrorMessage {
    private ErrorType errorType;
    private String vendor;
    private String symbol;

    public ErrorType getErrorType() {
        return errorType;
    }

    public String getVendor() {
        return vendor;
    }

    public String getSymbol() {
        return symbol;
    }
}
