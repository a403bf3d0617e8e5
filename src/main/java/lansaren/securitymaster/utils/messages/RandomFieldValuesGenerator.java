/*
 * Fills records with random test values: generateValues builds a map from field name to value for
 * a record descriptor. Each field's value comes from the generate overload matching its type,
 * reached through the interface's default dispatch. Array and class types recurse, so nested
 * records become nested maps. The field set of each descriptor, including the fields of
 * descriptors it depends on, is collected once and cached per instance. Values follow the type's
 * min and max where given, and fixed defaults otherwise.
 */
package lansaren.securitymaster.utils.messages;

import lansaren.dfp.Decimal64Utils;
import lansaren.qsrv.hf.pub.md.ArrayDataType;
import lansaren.qsrv.hf.pub.md.BinaryDataType;
import lansaren.qsrv.hf.pub.md.BooleanDataType;
import lansaren.qsrv.hf.pub.md.CharDataType;
import lansaren.qsrv.hf.pub.md.ClassDataType;
import lansaren.qsrv.hf.pub.md.ClassDescriptor;
import lansaren.qsrv.hf.pub.md.DataField;
import lansaren.qsrv.hf.pub.md.DataType;
import lansaren.qsrv.hf.pub.md.DateTimeDataType;
import lansaren.qsrv.hf.pub.md.EnumDataType;
import lansaren.qsrv.hf.pub.md.FloatDataType;
import lansaren.qsrv.hf.pub.md.IntegerDataType;
import lansaren.qsrv.hf.pub.md.NonStaticDataField;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.qsrv.hf.pub.md.TimeOfDayDataType;
import lansaren.qsrv.hf.pub.md.VarcharDataType;
import lansaren.util.collections.Visitor;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class RandomFieldValuesGenerator implements FieldValuesGenerator {
    /**
     * Seeded from the clock, so each run differs and values cannot be replayed.
     */
    private final Random random = new Random(System.currentTimeMillis());
    private final String[] samples;

    private final HashMap<Class<?>, RecordClassDescriptor> rcds = new HashMap<>();
    private final HashMap<RecordClassDescriptor, Set<DataField>> fields = new HashMap<>();

    public RandomFieldValuesGenerator() {
        // Builds 26 fixed strings, each one letter repeated six times, from "AAAAAA" through
        // "ZZZZZZ".
        samples = new String[26];
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < samples.length; i++) {
            sb.setLength(0);
            for (int j = 0; j < 6; j++) {
                sb.append((char) ('A' + i));
            }
            samples[i] = sb.toString();
        }
    }

    @Override
    public Number generate(IntegerDataType type) {
        switch (type.getSize()) {
            case 1:
                byte min = (byte) (type.min == null ? Byte.MIN_VALUE : type.min.longValue());
                byte max = (byte) (type.max == null ? Byte.MAX_VALUE : type.max.longValue());
                // nextInt(max - min) yields 0 to max - min - 1, so max itself is never produced,
                // and with no bounds this gives -128 to 126. Equal bounds make the argument zero,
                // which nextInt rejects with IllegalArgumentException.
                return (byte) (min + random.nextInt(max - min));
            case 2:
                short min2 = (short) (type.min == null ? Short.MIN_VALUE : type.min.longValue());
                short max2 = (short) (type.max == null ? Short.MAX_VALUE : type.max.longValue());
                return (short) (min2 + random.nextInt(max2 - min2));
            case 4:
            case 100:
            case 102:
                // These sizes are random only when unbounded. With any bound the bound itself is
                // returned, and max takes precedence, so min 5 and max 10 gives 10.
                if (type.min == null && type.max == null)
                    return random.nextInt();
                else if (type.max != null)
                    return type.max.intValue();
                else
                    return type.min.intValue();
            default:
                if (type.min == null && type.max == null)
                    return random.nextLong();
                else if (type.max != null)
                    return type.max;
                else
                    return type.min;
        }
    }

    /**
     * Uniform value in [0, n) for positive n. The shift clears the sign bit, and draws that land
     * in the last partial block of size n are rejected (which is what the overflow test detects),
     * so every remainder is equally likely. An n of zero divides by zero.
     */
    private long nextLong(long n) {
        long bits, val;
        do {
            bits = (random.nextLong() << 1) >>> 1;
            val = bits % n;
        } while (bits - val + (n - 1) < 0L);
        return val;
    }

    @Override
    public Number generate(FloatDataType type) {
        // Missing bounds default to 0 and 1000, so an unbounded field falls in [0, 1000).
        double min = type.min == null ? 0 : type.min.doubleValue();
        double max = type.max == null ? 1000 : type.max.doubleValue();

        if (type.isFloat()) {
            return (float) min + random.nextFloat() * (float) (max - min);
        } else if (type.isDecimal64()) {
            // todo: doesn't work properly because decimal fractions can not always be accurately represented in binary format
            return Decimal64Utils.fromDouble(min + random.nextDouble() * (max - min));
        } else {
            return min + (random.nextDouble() * (max - min));
        }
    }

    @Override
    public Boolean generate(BooleanDataType type) {
        return random.nextBoolean();
    }

    @Override
    public Long generate(DateTimeDataType type) {
        // Up to 999,999 ms, about 16.7 minutes, before the current time.
        return System.currentTimeMillis() - random.nextInt(1000000);
    }

    @Override
    public String generate(VarcharDataType type) {
        return samples[random.nextInt(samples.length)];
    }

    @Override
    public String generate(EnumDataType type) {
        String[] symbols = type.getDescriptor().getSymbols();
        // An enum with no symbols makes nextInt(0) throw.
        return symbols[random.nextInt(symbols.length)];
    }

    @Override
    public String generate(CharDataType type) {
        return String.valueOf((char) ('A' + random.nextInt(26)));
    }

    @Override
    public Integer generate(TimeOfDayDataType type) {
        // The bound is 86,399,999, so results run from 0 to 86,399,998 ms after midnight.
        return random.nextInt((int) TimeUnit.DAYS.toMillis(1) - 1);
    }

    @Override
    public byte[] generate(BinaryDataType type) {
        return new byte[0];
    }

    @Override
    public List<Object> generate(ArrayDataType type) {
        // Zero to 19 elements, each produced through the base-type dispatch, so nested arrays and
        // records recurse.
        int length = random.nextInt(20);

        List<Object> result = new ObjectArrayList<>(length);
        for (int i = 0; i < length; i++) {
            result.add(generate(type.getElementDataType()));
        }
        return result;
    }

    @Override
    public Object generate(ClassDataType type) {
        RecordClassDescriptor[] descriptors = type.getDescriptors();
        // For a polymorphic field, one of the allowed descriptors is picked at random.
        RecordClassDescriptor cd = descriptors[random.nextInt(descriptors.length)];

        return generateValues(cd);
    }

    public Map<String, Object> generateValues(RecordClassDescriptor rcd) {
        Set<DataField> fields = getFields(rcd);

        Map<String, Object> map = new HashMap<>(fields.size());

        // These two keys are written before the fields, so a field with either name replaces them.
        map.put("symbol", "RANDOM");
        map.put("recordType", rcd);

        for (DataField df : fields) {
            if (df instanceof NonStaticDataField) {
                map.put(df.getName(), generate(df.getType()));
            } else {
                // Any static field in the set aborts the whole record.
                throw new UnsupportedOperationException("Static fields are not supported.");
            }
        }

        return map;
    }

    public Set<DataField> getFields(RecordClassDescriptor rcd) {
        // computeIfAbsent runs the collection once per descriptor, and later calls reuse the same
        // Set.
        return fields.computeIfAbsent(rcd, cd ->  {
            // collects own fields plus the fields of all dependent record descriptors
            final Set<DataField> result = new HashSet<>(Arrays.asList(cd.getFields()));
            cd.visitDependencies(new Visitor<ClassDescriptor>() {
                @Override
                public boolean visit(ClassDescriptor cd) {
                    // Only record descriptors add fields and other dependencies are passed over,
                    // while the Set drops fields reached by more than one path.
                    if (cd instanceof RecordClassDescriptor) {
                        RecordClassDescriptor rcd = (RecordClassDescriptor) cd;
                        result.addAll(Arrays.asList(rcd.getFields()));
                        rcd.visitDependencies(this);
                    }
                    return true;
                }
            });

            return result;
        });

    }
}
