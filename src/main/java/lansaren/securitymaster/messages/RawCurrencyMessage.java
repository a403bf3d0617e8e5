package lansaren.securitymaster.messages;

/**
 * Currency info as received, before it is checked into the currencies stream.
 */
public class RawCurrencyMessage extends CurrencyMessage {
}
