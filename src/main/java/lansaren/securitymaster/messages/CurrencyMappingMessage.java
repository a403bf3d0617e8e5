package lansaren.securitymaster.messages;

import lansaren.qsrv.hf.pub.InstrumentMessage;

/**
 * Maps its symbol to a currency of the currency info stream.
 */
public class CurrencyMappingMessage extends InstrumentMessage {
    private CharSequence currency;

    public CharSequence getCurrency() {
        return currency;
    }

    public void setCurrency(CharSequence currency) {
        this.currency = currency;
    }
}
