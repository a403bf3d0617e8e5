/*
 * Stand-in for the tick database client's security messages (the client can't be had): the
 * record interface of GenericInstrument.
 */
package lansaren.timebase.api.messages.securities;

import lansaren.qsrv.hf.pub.RecordInfo;

public interface GenericInstrumentInfo extends RecordInfo {
}
