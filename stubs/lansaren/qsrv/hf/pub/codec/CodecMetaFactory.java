/*
 * Stand-in for the tick database client (which can't be had): makes encoders of message fields
 * for a record class.
 */
package lansaren.qsrv.hf.pub.codec;

import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;

public interface CodecMetaFactory {
    FixedUnboundEncoderFactory createFixedUnboundEncoderFactory(RecordClassDescriptor type);
}
