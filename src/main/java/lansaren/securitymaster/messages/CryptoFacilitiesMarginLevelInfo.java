/*
 * Marker interface for margin-level records; adds no members to RecordInfo.
 */
package lansaren.securitymaster.messages;

import lansaren.qsrv.hf.pub.RecordInfo;

public interface CryptoFacilitiesMarginLevelInfo extends RecordInfo {
}
