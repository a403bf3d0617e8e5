package lansaren.securitymaster.messages;

/**
 * One fee tier of the vendor; KrakenFeesAdapter gives this class for KrakenFeesInfo.
 */
public class KrakenFees implements KrakenFeesInfo {
}
