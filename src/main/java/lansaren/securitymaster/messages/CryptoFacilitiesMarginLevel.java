package lansaren.securitymaster.messages;

/**
 * One margin level of the vendor; CryptoFacilitiesMarginLevelAdapter gives this class for
 * CryptoFacilitiesMarginLevelInfo.
 */
public class CryptoFacilitiesMarginLevel implements CryptoFacilitiesMarginLevelInfo {
}
