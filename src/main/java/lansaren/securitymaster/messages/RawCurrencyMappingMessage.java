package lansaren.securitymaster.messages;

/**
 * A currency mapping as received, before it is checked into the currencies.mapping stream.
 */
public class RawCurrencyMappingMessage extends CurrencyMappingMessage {
}
