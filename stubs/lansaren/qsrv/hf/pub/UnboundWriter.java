/*
 * Stand-in for the tick database client (which can't be had): writes an object held as a map of
 * field values (or an object of a message class) through an encoder. In maps of nested records
 * the record class (a descriptor or its name) is under the key given to the constructor.
 */
package lansaren.qsrv.hf.pub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lansaren.qsrv.hf.pub.codec.FixedUnboundEncoder;
import lansaren.qsrv.hf.pub.codec.RecordCodec;
import lansaren.qsrv.hf.pub.md.DataField;

public class UnboundWriter<T> {
    private final String typeKey;

    public UnboundWriter(String typeKey) {
        this.typeKey = typeKey;
    }

    public void writeObject(T object, FixedUnboundEncoder encoder) {
        Map<?, ?> values = object instanceof Map ? (Map<?, ?>) object : RecordCodec.valuesOf(object);
        for (DataField field : encoder.getClassInfo().getAllFields()) {
            encoder.setValue(field.getName(), nested(values.get(field.getName())));
        }
    }

    /** Nested maps with their record class moved to the codec's key. */
    private Object nested(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                result.put(typeKey.equals(e.getKey()) ? RecordCodec.TYPE_KEY : e.getKey(), nested(e.getValue()));
            }
            return result;
        } else if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object element : (List<?>) value) {
                result.add(nested(element));
            }
            return result;
        }
        return value;
    }
}
