/*
 * Stand-in for the tick database client (which can't be had): encodes the fields of one message
 * of a fixed record class. Between beginWrite and endWrite the field values are set by name;
 * endWrite appends their bytes (RecordCodec) to the output, a field not set being empty.
 */
package lansaren.qsrv.hf.pub.codec;

import java.util.HashMap;
import java.util.Map;

import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.util.memory.MemoryDataOutput;

public class FixedUnboundEncoder {
    private final RecordClassDescriptor type;
    private final Map<String, Object> values = new HashMap<>();
    private MemoryDataOutput out;

    FixedUnboundEncoder(RecordClassDescriptor type) {
        this.type = type;
    }

    public RecordClassDescriptor getClassInfo() {
        return type;
    }

    public void beginWrite(MemoryDataOutput out) {
        this.out = out;
        values.clear();
    }

    public void setValue(String field, Object value) {
        if (out == null) {
            throw new IllegalStateException("beginWrite was not called");
        }
        values.put(field, value);
    }

    public void endWrite() {
        if (out == null) {
            throw new IllegalStateException("beginWrite was not called");
        }
        RecordCodec.encode(type, values, out);
        out = null;
    }
}
