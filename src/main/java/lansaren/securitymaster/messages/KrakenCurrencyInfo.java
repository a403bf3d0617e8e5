/*
 * Marker interface for the vendor's currency pairs; adds no members to CurrencyInfo.
 */
package lansaren.securitymaster.messages;

import lansaren.timebase.api.messages.securities.CurrencyInfo;

public interface KrakenCurrencyInfo extends CurrencyInfo {
}
