/*
 * Marks a request failure as temporary; both constructors pass either the status code and message
 * or the cause unchanged to RequestFailedException.
 */
package lansaren.securitymaster.utils.smserv.exceptions;

public class TemporaryRequestFailure extends RequestFailedException {

    public TemporaryRequestFailure(int statusCode, String message) {
        super(statusCode, message);
    }

    public TemporaryRequestFailure(Throwable cause) {
        super(cause);
    }

}
