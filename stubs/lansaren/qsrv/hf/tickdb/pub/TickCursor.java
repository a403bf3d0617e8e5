/*
 * Stand-in for the tick database client (which can't be had): reads the messages a select chose,
 * as RawMessage (raw) or as new objects of the classes their types name (typed), each time a new
 * message.
 */
package lansaren.qsrv.hf.tickdb.pub;

import java.util.List;

import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.RawMessage;
import lansaren.qsrv.hf.pub.codec.RecordCodec;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;

public class TickCursor implements AutoCloseable {
    private final List<Entry> entries;
    private final boolean raw;
    private int index = -1;
    private InstrumentMessage current;

    static final class Entry {
        final DXTickStream stream;
        final DXTickStream.Stored message;

        Entry(DXTickStream stream, DXTickStream.Stored message) {
            this.stream = stream;
            this.message = message;
        }
    }

    TickCursor(List<Entry> entries, boolean raw) {
        this.entries = entries;
        this.raw = raw;
    }

    public boolean next() {
        if (index + 1 >= entries.size()) {
            index = entries.size();
            current = null;
            return false;
        }
        Entry e = entries.get(++index);
        RecordClassDescriptor type = e.stream.findType(e.message.typeName);
        if (type == null) {
            throw new IllegalStateException("Stream " + e.stream.getKey() + " has no type " + e.message.typeName);
        }
        InstrumentMessage message;
        if (raw) {
            RawMessage rawMessage = new RawMessage(type);
            rawMessage.data = e.message.data.clone();
            message = rawMessage;
        } else {
            message = (InstrumentMessage) RecordCodec.newObject(type.getName(), RecordCodec.decode(type, e.message.data));
        }
        message.setSymbol(e.message.symbol);
        message.setTimeStampMs(e.message.time);
        message.setInstrumentType(e.message.instrumentType);
        current = message;
        return true;
    }

    public InstrumentMessage getMessage() {
        return current;
    }

    @Override
    public void close() {
        index = entries.size();
        current = null;
    }
}
