/*
 * Stand-in for the tick database client's instrument types (the real client can't be had).
 */
package lansaren.qsrv.hf.pub;

public enum InstrumentType {
    FX, FUTURE, OPTION, EQUITY, BOND, INDEX, ETF, SYNTHETIC, CUSTOM
}
