/*
 * Stand-in for the tick database client (which can't be had): names an instrument by its symbol.
 */
package lansaren.qsrv.hf.pub;

public interface InstrumentIdentity {
    CharSequence getSymbol();
}
