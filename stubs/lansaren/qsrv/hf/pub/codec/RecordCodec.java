/*
 * Stand-in for the tick database client (which can't be had): the one codec of message fields.
 * It turns a map of field values into bytes laid out by a record class descriptor (every field,
 * parent's first, each as a presence byte and the value) and back, coerces values to the field
 * types, and moves values between maps and objects of the Java message classes.
 *
 * Values in maps: integers as Byte/Short/Integer/Long by size, floats as Float/Double (Long bits
 * for decimal64), Boolean, Character, String (varchar and enum constant names), Long (date-time),
 * Integer (time of day), byte[] (binary), List (arrays) and Map (nested records, whose class name
 * is under TYPE_KEY).
 */
package lansaren.qsrv.hf.pub.codec;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lansaren.dfp.Decimal64Utils;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.md.ArrayDataType;
import lansaren.qsrv.hf.pub.md.BinaryDataType;
import lansaren.qsrv.hf.pub.md.BooleanDataType;
import lansaren.qsrv.hf.pub.md.CharDataType;
import lansaren.qsrv.hf.pub.md.ClassDataType;
import lansaren.qsrv.hf.pub.md.DataField;
import lansaren.qsrv.hf.pub.md.DataType;
import lansaren.qsrv.hf.pub.md.DateTimeDataType;
import lansaren.qsrv.hf.pub.md.EnumDataType;
import lansaren.qsrv.hf.pub.md.FloatDataType;
import lansaren.qsrv.hf.pub.md.IntegerDataType;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.qsrv.hf.pub.md.TimeOfDayDataType;
import lansaren.qsrv.hf.pub.md.VarcharDataType;
import lansaren.util.memory.MemoryDataOutput;
import rtmath.containers.BinaryArray;
import rtmath.containers.interfaces.BinaryArrayReadOnly;

public final class RecordCodec {
    /** The key of a nested record's class name in its value map. */
    public static final String TYPE_KEY = "$type";

    private RecordCodec() {
    }

    // region bytes

    public static byte[] encode(RecordClassDescriptor type, Map<String, ?> values) {
        MemoryDataOutput out = new MemoryDataOutput();
        encode(type, values, out);
        return out.toByteArray();
    }

    /** Writes every field of type from values; a missing key is an empty field. */
    public static void encode(RecordClassDescriptor type, Map<String, ?> values, MemoryDataOutput out) {
        for (DataField field : type.getAllFields()) {
            try {
                write(out, field.getType(), values.get(field.getName()));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(type.getName() + "." + field.getName() + ": " + e.getMessage(), e);
            }
        }
    }

    /** A mutable map of every field of type, in field order; null data gives empty fields. */
    public static Map<String, Object> decode(RecordClassDescriptor type, byte[] data) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (data == null) {
            for (DataField field : type.getAllFields()) {
                values.put(field.getName(), null);
            }
            return values;
        }
        readFields(ByteBuffer.wrap(data), type, values);
        return values;
    }

    private static void readFields(ByteBuffer in, RecordClassDescriptor type, Map<String, Object> values) {
        for (DataField field : type.getAllFields()) {
            values.put(field.getName(), read(in, field.getType()));
        }
    }

    private static void write(MemoryDataOutput out, DataType type, Object value) {
        Object v = coerce(type, value);
        if (v == null) {
            out.writeByte(0);
            return;
        }
        out.writeByte(1);
        if (type instanceof IntegerDataType) {
            long n = ((Number) v).longValue();
            switch (((IntegerDataType) type).getSize()) {
                case 1:
                    out.writeByte((int) n);
                    break;
                case 2:
                    out.writeShort((int) n);
                    break;
                case 4:
                    out.writeInt((int) n);
                    break;
                default:
                    out.writeLong(n);
            }
        } else if (type instanceof FloatDataType) {
            FloatDataType ft = (FloatDataType) type;
            if (ft.isFloat()) {
                out.writeFloat((Float) v);
            } else if (ft.isDecimal64()) {
                out.writeLong((Long) v);
            } else {
                out.writeDouble((Double) v);
            }
        } else if (type instanceof BooleanDataType) {
            out.writeBoolean((Boolean) v);
        } else if (type instanceof CharDataType) {
            out.writeShort((Character) v);
        } else if (type instanceof VarcharDataType || type instanceof EnumDataType) {
            out.writeString((String) v);
        } else if (type instanceof DateTimeDataType) {
            out.writeLong((Long) v);
        } else if (type instanceof TimeOfDayDataType) {
            out.writeInt((Integer) v);
        } else if (type instanceof BinaryDataType) {
            byte[] bytes = (byte[]) v;
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (type instanceof ArrayDataType) {
            List<?> list = (List<?>) v;
            out.writeInt(list.size());
            for (Object element : list) {
                write(out, ((ArrayDataType) type).getElementDataType(), element);
            }
        } else if (type instanceof ClassDataType) {
            Map<?, ?> map = (Map<?, ?>) v;
            RecordClassDescriptor rcd = findDescriptor((ClassDataType) type, map.get(TYPE_KEY));
            out.writeString(rcd.getName());
            for (DataField field : rcd.getAllFields()) {
                write(out, field.getType(), map.get(field.getName()));
            }
        } else {
            throw new IllegalArgumentException("unsupported type " + type);
        }
    }

    private static Object read(ByteBuffer in, DataType type) {
        if (in.get() == 0) {
            return null;
        }
        if (type instanceof IntegerDataType) {
            switch (((IntegerDataType) type).getSize()) {
                case 1:
                    return in.get();
                case 2:
                    return in.getShort();
                case 4:
                    return in.getInt();
                default:
                    return in.getLong();
            }
        } else if (type instanceof FloatDataType) {
            FloatDataType ft = (FloatDataType) type;
            if (ft.isFloat()) {
                return in.getFloat();
            }
            return ft.isDecimal64() ? (Object) in.getLong() : (Object) in.getDouble();
        } else if (type instanceof BooleanDataType) {
            return in.get() != 0;
        } else if (type instanceof CharDataType) {
            return in.getChar();
        } else if (type instanceof VarcharDataType || type instanceof EnumDataType) {
            return readString(in);
        } else if (type instanceof DateTimeDataType) {
            return in.getLong();
        } else if (type instanceof TimeOfDayDataType) {
            return in.getInt();
        } else if (type instanceof BinaryDataType) {
            byte[] bytes = new byte[in.getInt()];
            in.get(bytes);
            return bytes;
        } else if (type instanceof ArrayDataType) {
            int size = in.getInt();
            List<Object> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                list.add(read(in, ((ArrayDataType) type).getElementDataType()));
            }
            return list;
        } else if (type instanceof ClassDataType) {
            RecordClassDescriptor rcd = findDescriptor((ClassDataType) type, readString(in));
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(TYPE_KEY, rcd.getName());
            readFields(in, rcd, map);
            return map;
        }
        throw new IllegalArgumentException("unsupported type " + type);
    }

    private static String readString(ByteBuffer in) {
        int length = in.getInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static RecordClassDescriptor findDescriptor(ClassDataType type, Object name) {
        RecordClassDescriptor[] descriptors = type.getDescriptors();
        if (name instanceof RecordClassDescriptor) {
            name = ((RecordClassDescriptor) name).getName();
        }
        if (name == null && descriptors.length == 1) {
            return descriptors[0];
        }
        for (RecordClassDescriptor rcd : descriptors) {
            if (rcd.getName().equals(name)) {
                return rcd;
            }
        }
        throw new IllegalArgumentException("record class " + name + " is not one of " + Arrays.toString(descriptors));
    }

    // endregion

    // region coercion

    /** The value as the field type holds it (see the class comment); IllegalArgumentException if it can't be. */
    public static Object coerce(DataType type, Object value) {
        if (value == null) {
            return null;
        }
        if (type instanceof IntegerDataType) {
            Number n = toNumber(value);
            switch (((IntegerDataType) type).getSize()) {
                case 1:
                    return n.byteValue();
                case 2:
                    return n.shortValue();
                case 4:
                    return n.intValue();
                default:
                    return n.longValue();
            }
        } else if (type instanceof FloatDataType) {
            FloatDataType ft = (FloatDataType) type;
            if (ft.isDecimal64()) {
                return value instanceof Long ? value : Decimal64Utils.fromDouble(toNumber(value).doubleValue());
            }
            Number n = toNumber(value);
            return ft.isFloat() ? (Object) n.floatValue() : (Object) n.doubleValue();
        } else if (type instanceof BooleanDataType) {
            if (value instanceof Boolean) {
                return value;
            } else if (value instanceof Number) {
                return ((Number) value).doubleValue() != 0;
            } else if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())) {
                return Boolean.parseBoolean(value.toString());
            }
        } else if (type instanceof CharDataType) {
            if (value instanceof Character) {
                return value;
            } else if (value instanceof CharSequence && ((CharSequence) value).length() > 0) {
                return ((CharSequence) value).charAt(0);
            } else if (value instanceof Number) {
                return (char) ((Number) value).intValue();
            }
        } else if (type instanceof VarcharDataType) {
            return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        } else if (type instanceof DateTimeDataType) {
            return value instanceof Date ? ((Date) value).getTime() : toNumber(value).longValue();
        } else if (type instanceof TimeOfDayDataType) {
            return toNumber(value).intValue();
        } else if (type instanceof EnumDataType) {
            String name = value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
            if (Arrays.asList(((EnumDataType) type).getDescriptor().getSymbols()).contains(name)) {
                return name;
            }
        } else if (type instanceof BinaryDataType) {
            if (value instanceof byte[]) {
                return value;
            } else if (value instanceof BinaryArrayReadOnly) {
                byte[] bytes = new byte[((BinaryArrayReadOnly) value).size()];
                ((BinaryArrayReadOnly) value).getBytes(bytes);
                return bytes;
            }
        } else if (type instanceof ArrayDataType) {
            DataType elementType = ((ArrayDataType) type).getElementDataType();
            List<Object> list = new ArrayList<>();
            if (value instanceof Collection) {
                for (Object element : (Collection<?>) value) {
                    list.add(coerce(elementType, element));
                }
                return list;
            } else if (value.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(value); i++) {
                    list.add(coerce(elementType, Array.get(value, i)));
                }
                return list;
            }
        } else if (type instanceof ClassDataType) {
            Map<?, ?> map;
            if (value instanceof Map) {
                map = (Map<?, ?>) value;
            } else {
                Map<String, Object> fields = valuesOf(value);
                fields.put(TYPE_KEY, value.getClass().getName());
                map = fields;
            }
            RecordClassDescriptor rcd = findDescriptor((ClassDataType) type, map.get(TYPE_KEY));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put(TYPE_KEY, rcd.getName());
            for (DataField field : rcd.getAllFields()) {
                result.put(field.getName(), coerce(field.getType(), map.get(field.getName())));
            }
            return result;
        }
        throw new IllegalArgumentException("a " + value.getClass().getSimpleName() + " (" + value + ") doesn't fit " + type);
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        } else if (value instanceof Character) {
            return (int) (Character) value;
        } else if (value instanceof CharSequence) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("\"" + value + "\" is not a number");
            }
        }
        throw new IllegalArgumentException("a " + value.getClass().getSimpleName() + " is not a number");
    }

    // endregion

    // region Java objects

    /** The values of the object's fields: declared non-static fields of its class and superclasses below the message base class. */
    public static Map<String, Object> valuesOf(Object object) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Class<?> c = object.getClass(); isRecordClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !values.containsKey(field.getName())) {
                    field.setAccessible(true);
                    try {
                        values.put(field.getName(), field.get(object));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return values;
    }

    /** A new object of the class the name gives, made by its no-arg constructor, its fields set from values. */
    public static Object newObject(String className, Map<String, ?> values) {
        try {
            Class<?> clazz = Class.forName(className, true, RecordCodec.class.getClassLoader());
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            fill(object, values);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make an object of class " + className, e);
        }
    }

    /** Sets each field of the object that values has a key for. */
    public static void fill(Object object, Map<String, ?> values) {
        for (Class<?> c = object.getClass(); isRecordClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !values.containsKey(field.getName())) {
                    continue;
                }
                Object value = toJava(field.getType(), field.getGenericType(), values.get(field.getName()));
                if (value == null && field.getType().isPrimitive()) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    field.set(object, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static boolean isRecordClass(Class<?> c) {
        return c != null && c != Object.class && c != InstrumentMessage.class;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object toJava(Class<?> target, Type genericType, Object value) {
        if (value == null) {
            return null;
        }
        if (target.isInstance(value) && !(value instanceof Collection) && !(value instanceof Map)) {
            return value;
        }
        Class<?> boxed = box(target);
        if (value instanceof Number && Number.class.isAssignableFrom(boxed)) {
            Number n = (Number) value;
            if (boxed == Byte.class) {
                return n.byteValue();
            } else if (boxed == Short.class) {
                return n.shortValue();
            } else if (boxed == Integer.class) {
                return n.intValue();
            } else if (boxed == Long.class) {
                return n.longValue();
            } else if (boxed == Float.class) {
                return n.floatValue();
            } else if (boxed == Double.class) {
                return n.doubleValue();
            }
        } else if (boxed == Boolean.class) {
            return boxed.isInstance(value) ? value : Boolean.parseBoolean(value.toString());
        } else if (boxed == Character.class && value.toString().length() > 0) {
            return boxed.isInstance(value) ? value : value.toString().charAt(0);
        } else if (CharSequence.class.isAssignableFrom(target)) {
            if (target.isAssignableFrom(String.class)) {
                return value.toString();
            } else if (target == StringBuilder.class) {
                return new StringBuilder(value.toString());
            }
        } else if (target.isEnum()) {
            return Enum.valueOf((Class) target, value.toString());
        } else if (target == byte[].class) {
            return value;
        } else if (BinaryArrayReadOnly.class.isAssignableFrom(target) && value instanceof byte[]) {
            return new BinaryArray((byte[]) value);
        } else if (target.isArray() && value instanceof List) {
            List<?> list = (List<?>) value;
            Object array = Array.newInstance(target.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) {
                Array.set(array, i, toJava(target.getComponentType(), target.getComponentType(), list.get(i)));
            }
            return array;
        } else if (Collection.class.isAssignableFrom(target) && value instanceof List) {
            Type elementType = genericType instanceof ParameterizedType
                ? ((ParameterizedType) genericType).getActualTypeArguments()[0] : Object.class;
            Class<?> elementClass = elementType instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) elementType).getRawType()
                : elementType instanceof Class ? (Class<?>) elementType : Object.class;
            Collection<Object> collection = newCollection(target);
            for (Object element : (List<?>) value) {
                collection.add(toJava(elementClass, elementType, element));
            }
            return collection;
        } else if (value instanceof Map) {
            Map<String, ?> map = (Map<String, ?>) value;
            Object object = newObject((String) map.get(TYPE_KEY), map);
            if (target.isInstance(object)) {
                return object;
            }
        }
        throw new IllegalArgumentException("a " + value.getClass().getSimpleName() + " doesn't fit a field of " + target.getName());
    }

    @SuppressWarnings("unchecked")
    private static Collection<Object> newCollection(Class<?> target) {
        if (target.isInterface() || Modifier.isAbstract(target.getModifiers())) {
            return new ArrayList<>();
        }
        try {
            return (Collection<Object>) target.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make a " + target.getName(), e);
        }
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        } else if (c == boolean.class) {
            return Boolean.class;
        } else if (c == byte.class) {
            return Byte.class;
        } else if (c == short.class) {
            return Short.class;
        } else if (c == int.class) {
            return Integer.class;
        } else if (c == long.class) {
            return Long.class;
        } else if (c == float.class) {
            return Float.class;
        } else if (c == double.class) {
            return Double.class;
        }
        return Character.class;
    }

    // endregion
}
