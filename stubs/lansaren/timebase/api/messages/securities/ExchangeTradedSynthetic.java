/*
 * Stand-in for the tick database client's security messages (the client can't be had): an exchange-traded synthetic instrument;
 * the generators write no fields of its own.
 */
package lansaren.timebase.api.messages.securities;

public class ExchangeTradedSynthetic extends GenericInstrument implements ExchangeTradedSyntheticInfo {
}
