/*
 * Stand-in for the tick database client's security messages (the client can't be had): an equity;
 * the generators write no fields of its own.
 */
package lansaren.timebase.api.messages.securities;

public class Equity extends GenericInstrument implements EquityInfo {
}
