/*
 * Currency record with a numeric code and a deleted flag, each held in a plain field with a getter
 * and setter.
 */
package lansaren.securitymaster.messages;

import lansaren.qsrv.hf.pub.InstrumentMessage;

/**
 * Currency info; its symbol is the currency mnemonic.
 */
public class CurrencyMessage extends InstrumentMessage {
    /**
     * The numeric currency code is a short, so it holds values up to 32767.
     */
    private short numericCode;
    /**
     * True when the currency is marked removed; defaults to false.
     */
    private boolean deleted;

    public short getNumericCode() {
        return numericCode;
    }

    public void setNumericCode(short numericCode) {
        this.numericCode = numericCode;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
