package lansaren.securitymaster.utils.smserv.exceptions;

/**
 * Unchecked: a request to the server failed for a reason other than an unknown vendor or symbol.
 */
public class RequestFailedException extends RuntimeException {

    private final int statusCode;

    public RequestFailedException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public RequestFailedException(Throwable cause) {
        super(cause);
        this.statusCode = -1;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
