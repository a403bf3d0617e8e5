/*
 * Marker interface for fee-tier records; adds no members to RecordInfo.
 */
package lansaren.securitymaster.messages;

import lansaren.qsrv.hf.pub.RecordInfo;

public interface KrakenFeesInfo extends RecordInfo {
}
