/*
 * Error categories that a 404 response body can report to SMServerClient.
 */
package lansaren.securitymaster.utils.smserv;

public enum ErrorType {
    UNKNOWN_SYMBOL,
    UNKNOWN_VENDOR,
    OTHER;
}
