/*
 * Stand-in for the tick database client's security messages (the client can't be had): the
 * record interface of ExchangeTradedSynthetic.
 */
package lansaren.timebase.api.messages.securities;

public interface ExchangeTradedSyntheticInfo extends GenericInstrumentInfo {
}
