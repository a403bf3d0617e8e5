/*
 * Holds one currency pair's settings and derives its slash-joined instrument symbol, joined vendor
 * security string and enum type from them.
 */
package lansaren.securitymaster.utils.config;

import lansaren.timebase.api.messages.securities.CurrencyType;

public class CurrencyObject {
    public String currency;
    public String base;
    public short numeric;
    public String location;
    public String sign;
    public String type;

    /**
     * For example, currency "EUR" and base "USD" give "EUR/USD" here and "EURUSD" from
     * getVendorSecurity.
     */
    public String getInstrumentSymbol() {
        return String.format("%s/%s", currency, base);
    }

    public String getVendorSecurity() {
        return String.join("", currency, base);
    }

    public CurrencyType getCurrencyType() {
        return CurrencyType.valueOf(type);
    }
}
