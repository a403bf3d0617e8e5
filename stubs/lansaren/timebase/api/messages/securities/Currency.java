/*
 * Stand-in for the tick database client's security messages (the client can't be had): a
 * currency pair, with the fields the security generators write.
 */
package lansaren.timebase.api.messages.securities;

public class Currency extends GenericInstrument implements CurrencyInfo {
    private short baseCurrency;
    private CharSequence baseCurrencyAlphanumeric;
    private double tick;

    public short getBaseCurrency() {
        return baseCurrency;
    }

    public void setBaseCurrency(short baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    public CharSequence getBaseCurrencyAlphanumeric() {
        return baseCurrencyAlphanumeric;
    }

    public void setBaseCurrencyAlphanumeric(CharSequence baseCurrencyAlphanumeric) {
        this.baseCurrencyAlphanumeric = baseCurrencyAlphanumeric;
    }

    public double getTick() {
        return tick;
    }

    public void setTick(double tick) {
        this.tick = tick;
    }
}
