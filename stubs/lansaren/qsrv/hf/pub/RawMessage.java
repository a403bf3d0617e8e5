/*
 * Stand-in for the tick database client (which can't be had): a message as its record class and
 * the encoded bytes of its fields (see RecordCodec), besides symbol, time and instrument type.
 */
package lansaren.qsrv.hf.pub;

import java.util.Arrays;
import java.util.Map;

import lansaren.dfp.Decimal64Utils;
import lansaren.qsrv.hf.pub.codec.RecordCodec;
import lansaren.qsrv.hf.pub.md.DataField;
import lansaren.qsrv.hf.pub.md.FloatDataType;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.util.memory.MemoryDataOutput;

public class RawMessage extends InstrumentMessage {
    public RecordClassDescriptor type;
    /** The encoded fields; null means every field is empty. */
    public byte[] data;

    public RawMessage() {
    }

    public RawMessage(RecordClassDescriptor type) {
        this.type = type;
    }

    /** Copies the bytes written to out. */
    public void setBytes(MemoryDataOutput out) {
        data = Arrays.copyOf(out.getBuffer(), out.getSize());
    }

    @Override
    public RawMessage clone() {
        return (RawMessage) super.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(type == null ? "<no type>" : type.getName());
        sb.append(" symbol=").append(getSymbol());
        sb.append(", time=").append(getTimeStampMs());
        sb.append(", instrumentType=").append(getInstrumentType());
        if (type != null) {
            Map<String, Object> values = RecordCodec.decode(type, data);
            for (DataField field : type.getAllFields()) {
                Object value = values.get(field.getName());
                if (value instanceof byte[]) {
                    value = Arrays.toString((byte[]) value);
                } else if (value != null && field.getType() instanceof FloatDataType
                    && ((FloatDataType) field.getType()).isDecimal64()) {
                    value = Decimal64Utils.toDouble((Long) value);
                }
                sb.append(", ").append(field.getName()).append('=').append(value);
            }
        }
        return sb.toString();
    }
}
