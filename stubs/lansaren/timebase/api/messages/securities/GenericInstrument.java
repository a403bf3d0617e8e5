/*
 * Stand-in for the tick database client's security messages (the client can't be had): the base
 * of every instrument, with the fields the security generators write.
 */
package lansaren.timebase.api.messages.securities;

import lansaren.qsrv.hf.pub.InstrumentMessage;

public class GenericInstrument extends InstrumentMessage implements GenericInstrumentInfo {
    private short currencyCode;
    private CharSequence currencyAlphanumeric;
    private double multiplier;
    private CharSequence calendar;

    public short getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(short currencyCode) {
        this.currencyCode = currencyCode;
    }

    public CharSequence getCurrencyAlphanumeric() {
        return currencyAlphanumeric;
    }

    public void setCurrencyAlphanumeric(CharSequence currencyAlphanumeric) {
        this.currencyAlphanumeric = currencyAlphanumeric;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public CharSequence getCalendar() {
        return calendar;
    }

    public void setCalendar(CharSequence calendar) {
        this.calendar = calendar;
    }
}
