package lansaren.securitymaster.messages;

import lansaren.timebase.api.messages.securities.Currency;

/**
 * A currency pair as the vendor KRAKEN lists it.
 */
@Vendors("KRAKEN")
public class KrakenCurrency extends Currency implements KrakenCurrencyInfo {
}
