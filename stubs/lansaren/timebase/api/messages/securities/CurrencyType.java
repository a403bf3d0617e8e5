/*
 * Stand-in for the tick database client's security messages (the client can't be had): kinds of
 * currency.
 */
package lansaren.timebase.api.messages.securities;

public enum CurrencyType {
    FIAT, CRYPTO, METAL
}
