/*
 * Stand-in for the tick database client (which can't be had): reads and writes the fields of a
 * RawMessage as a map (RecordCodec holds the value kinds).
 */
package lansaren.qsrv.hf.tickdb.pub;

import java.util.Map;

import lansaren.qsrv.hf.pub.RawMessage;
import lansaren.qsrv.hf.pub.codec.RecordCodec;

public class RawMessageHelper {

    /** A mutable map of every field of the message's type, inherited ones first. */
    public Map<String, Object> getValues(RawMessage message) {
        return RecordCodec.decode(message.type, message.data);
    }

    /**
     * Encodes the values as the message's fields, coerced to the field types; keys that are no
     * field are ignored, fields without a key are empty.
     */
    public void setValues(RawMessage message, Map<String, ?> values) {
        message.data = RecordCodec.encode(message.type, values);
    }
}
