package lansaren.securitymaster.config;

public class ServerConfig {
    public String wsProtocol = "ws";
    public String protocol = "http";
    public String url;
    public String prefix;
    public String vendors;
    public String currencyInfo;
    public String symbols;
    public String vendorSymbols;
    public String currencies;
    public String vendorCurrencies;
    public String events;
    public String instruments;

    public String getVendors() {
        return String.join("", protocol, "://", url, prefix, vendors);
    }

    public String getCurrencyInfo() {
        return String.join("", protocol, "://", url, prefix, currencyInfo);
    }

    public String getSymbols() {
        return String.join("", protocol, "://", url, prefix, symbols);
    }

    /**
     * vendorSymbols is a format pattern filled by String.format, so a pattern
     * "/vendors/%s/symbols" with id "X" yields "/vendors/X/symbols".
     */
    public String getSymbols(String vendorId) {
        return String.join("", protocol, "://", url, prefix, String.format(vendorSymbols, vendorId));
    }

    public String getCurrencies() {
        return String.join("", protocol, "://", url, prefix, currencies);
    }

    public String getCurrencies(String vendorId) {
        return String.join("", protocol, "://", url, prefix, String.format(vendorCurrencies, vendorId));
    }

    public String getInstruments() {
        return String.join("", protocol, "://", url, prefix, instruments);
    }

    public String getEvents() {
        return String.join("", wsProtocol, "://", url, events, "?@dataEncoding=NATIVE");
    }

    public String getEvents(long timestamp) {
        return String
            .join("", wsProtocol, "://", url, events, String.format("?timestamp=%d&@dataEncoding=NATIVE", timestamp));
    }

    public String getEventsWithSequence(long sequenceNumber) {
        return String
            .join("", wsProtocol, "://", url, events,
                String.format("?sequenceNumber=%d&@dataEncoding=NATIVE", sequenceNumber));
    }
}
