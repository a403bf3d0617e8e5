/*
 * Stand-in for the tick database client (which can't be had): writes messages into a stream. A
 * RawMessage is re-encoded for the stream's type of the same class name; another message is
 * encoded from its fields for the stream's type named after its Java class. A message without a
 * time gets the current time. Each message is written to disk at once.
 */
package lansaren.qsrv.hf.tickdb.pub;

import java.util.Map;

import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.RawMessage;
import lansaren.qsrv.hf.pub.codec.RecordCodec;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;

public class TickLoader implements AutoCloseable {
    private final DXTickStream stream;
    private boolean closed;

    TickLoader(DXTickStream stream) {
        this.stream = stream;
    }

    public void send(InstrumentMessage message) {
        if (closed) {
            throw new IllegalStateException("Loader of " + stream.getKey() + " is closed");
        }
        String typeName;
        Map<String, Object> values;
        if (message instanceof RawMessage) {
            RawMessage raw = (RawMessage) message;
            if (raw.type == null) {
                throw new IllegalArgumentException("RawMessage without a type");
            }
            typeName = raw.type.getName();
            values = RecordCodec.decode(raw.type, raw.data);
        } else {
            typeName = message.getClass().getName();
            values = RecordCodec.valuesOf(message);
        }
        RecordClassDescriptor type = stream.findType(typeName);
        if (type == null) {
            throw new IllegalArgumentException("Stream " + stream.getKey() + " has no type " + typeName);
        }
        long time = message.getTimeStampMs() == Long.MIN_VALUE ? System.currentTimeMillis() : message.getTimeStampMs();
        String symbol = message.getSymbol() == null ? null : message.getSymbol().toString();
        stream.append(new DXTickStream.Stored(time, message.getInstrumentType(), symbol, typeName,
            RecordCodec.encode(type, values)));
    }

    @Override
    public void close() {
        closed = true;
    }
}
