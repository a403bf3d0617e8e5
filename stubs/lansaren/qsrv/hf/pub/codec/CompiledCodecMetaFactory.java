/*
 * Stand-in for the tick database client (which can't be had): the codec factory; its encoders
 * write with RecordCodec.
 */
package lansaren.qsrv.hf.pub.codec;

import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;

public class CompiledCodecMetaFactory implements CodecMetaFactory {
    public static final CompiledCodecMetaFactory INSTANCE = new CompiledCodecMetaFactory();

    private CompiledCodecMetaFactory() {
    }

    @Override
    public FixedUnboundEncoderFactory createFixedUnboundEncoderFactory(RecordClassDescriptor type) {
        return () -> new FixedUnboundEncoder(type);
    }
}
