/*
 * Builds a RawMessage filled with random field values for a given message class. generateForType
 * turns the class into a record descriptor, gets an encoder for it, and encodes a random value map
 * into a shared buffer. It then copies the symbol, instrument type and timestamp from the same map
 * onto the message header. Descriptors are cached per class and encoders per descriptor GUID. The
 * buffer, writer and result message are shared by every call, which is why that method is
 * synchronized. main prints one sample for KrakenCurrency.
 */
package lansaren.securitymaster.utils.messages;

import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.qsrv.hf.pub.RawMessage;
import lansaren.qsrv.hf.pub.UnboundWriter;
import lansaren.qsrv.hf.pub.codec.CodecMetaFactory;
import lansaren.qsrv.hf.pub.codec.CompiledCodecMetaFactory;
import lansaren.qsrv.hf.pub.codec.FixedUnboundEncoder;
import lansaren.qsrv.hf.pub.md.Introspector;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.securitymaster.messages.KrakenCurrency;
import lansaren.util.collections.generated.ObjectToObjectHashMap;
import lansaren.util.memory.MemoryDataOutput;

import java.util.HashMap;
import java.util.Map;

public class RandomGenerator implements RawMessagesGenerator {
    private final ObjectToObjectHashMap<String, FixedUnboundEncoder> encoders = new ObjectToObjectHashMap<>();
    private final CodecMetaFactory factory = CompiledCodecMetaFactory.INSTANCE;
    private final MemoryDataOutput out = new MemoryDataOutput();
    private final RandomFieldValuesGenerator generator = new RandomFieldValuesGenerator();
    private final Introspector introspector = Introspector.createNetIntrospector();
    private final HashMap<Class<?>, RecordClassDescriptor> rcds = new HashMap<>();
    private final UnboundWriter<Object> writer = new UnboundWriter<>("recordType");
    /**
     * Every call returns this one instance, so a caller must read or copy it before the next
     * generateForType call overwrites it.
     */
    private final RawMessage raw = new RawMessage();

    @Override
    public synchronized RawMessage generateForType(Class<?> clazz) {
        RecordClassDescriptor msgType = getRCD(clazz);
        FixedUnboundEncoder encoder = getEncoder(msgType);
        // The buffer is reset before beginWrite so the encoded bytes start at zero rather than
        // after the previous message.
        out.reset();
        encoder.beginWrite(out);
        Map<String,Object> map = generator.generateValues(msgType);
        writer.writeObject(map, encoder);
        encoder.endWrite();
        raw.type = msgType;
        raw.setBytes(out);
        if (map.containsKey("symbol"))
            raw.setSymbol(map.get("symbol").toString());
        else
            raw.setSymbol("");

        // The value's string form must be an exact InstrumentType constant name, or Enum.valueOf
        // throws IllegalArgumentException; a map without the key gets CUSTOM.
        if (map.containsKey("instrumentType"))
            raw.setInstrumentType(Enum.valueOf(InstrumentType.class, map.get("instrumentType").toString()));
        else
            raw.setInstrumentType(InstrumentType.CUSTOM);

        // The cast requires the generated timestamp to be a Long; Long.MIN_VALUE marks a message
        // with no timestamp.
        if (map.containsKey("timestamp"))
            raw.setTimeStampMs((Long) map.get("timestamp"));
        else
            raw.setTimeStampMs(Long.MIN_VALUE);
        return raw;
    }

    private FixedUnboundEncoder getEncoder(RecordClassDescriptor type) {
        String guid = type.getGuid();
        FixedUnboundEncoder encoder = encoders.get(guid, null);
        if (encoder == null) {
            encoder = factory.createFixedUnboundEncoderFactory(type).create();
            encoders.put(guid, encoder);
        }
        return encoder;
    }

    private RecordClassDescriptor getRCD(Class<?> clazz) {
        // If introspection fails, the exception is rethrown unchecked and computeIfAbsent stores
        // nothing, so the next call for that class tries again.
        return rcds.computeIfAbsent(clazz, x -> {
            try {
                return introspector.introspectRecordClass(x);
            } catch (Introspector.IntrospectionException e) {
                throw new RuntimeException(e);
            }
        });
    }

    public static void main(String[] args) {
        RandomGenerator generator = new RandomGenerator();
        System.out.println(generator.generateForType(KrakenCurrency.class));
    }
}
