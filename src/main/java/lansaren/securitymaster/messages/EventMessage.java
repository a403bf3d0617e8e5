package lansaren.securitymaster.messages;

import lansaren.qsrv.hf.pub.InstrumentMessage;

import rtmath.containers.interfaces.BinaryArrayReadOnly;

/**
 * An update event. securitiesBinary holds the changed securities as US-ASCII text separated by
 * ";" (see SMUtils).
 */
public class EventMessage extends InstrumentMessage {
    /**
     * Long.MIN_VALUE means no value, below every real sequence number.
     */
    private long sequenceNumber = Long.MIN_VALUE;
    private BinaryArrayReadOnly securitiesBinary;

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public BinaryArrayReadOnly getSecuritiesBinary() {
        return securitiesBinary;
    }

    public void setSecuritiesBinary(BinaryArrayReadOnly securitiesBinary) {
        this.securitiesBinary = securitiesBinary;
    }
}
