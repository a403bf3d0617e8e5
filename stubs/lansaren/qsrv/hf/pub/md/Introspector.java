/*
 * Stand-in for the tick database client (which can't be had): builds record class descriptors
 * from Java classes by reflection. Each declared non-static field becomes a field; the parent is
 * the superclass (below the message base class or Object); enums become enum descriptors and
 * other classes of fields nested record classes. Descriptors are kept by class name, and a
 * registered descriptor stands for its class.
 */
package lansaren.qsrv.hf.pub.md;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lansaren.qsrv.hf.pub.InstrumentMessage;
import rtmath.containers.interfaces.BinaryArrayReadOnly;

public class Introspector {
    private final Map<String, ClassDescriptor> descriptors = new LinkedHashMap<>();
    private final Set<String> inProgress = new HashSet<>();

    private Introspector() {
    }

    public static Introspector createEmptyMessageIntrospector() {
        return new Introspector();
    }

    public static Introspector createNetIntrospector() {
        return new Introspector();
    }

    public static ClassDescriptor introspectSingleClass(Class<?> clazz) throws IntrospectionException {
        return new Introspector().introspectRecordClass(clazz);
    }

    /** Makes the descriptor stand for the class of its name in later introspection. */
    public void register(ClassDescriptor descriptor) {
        descriptors.put(descriptor.getName(), descriptor);
    }

    public RecordClassDescriptor[] getRecordClasses() {
        List<RecordClassDescriptor> result = new ArrayList<>();
        for (ClassDescriptor cd : descriptors.values()) {
            if (cd instanceof RecordClassDescriptor) {
                result.add((RecordClassDescriptor) cd);
            }
        }
        return result.toArray(new RecordClassDescriptor[0]);
    }

    public RecordClassDescriptor introspectRecordClass(Class<?> clazz) throws IntrospectionException {
        ClassDescriptor known = descriptors.get(clazz.getName());
        if (known != null) {
            if (!(known instanceof RecordClassDescriptor)) {
                throw new IntrospectionException(clazz.getName() + " is registered as " + known.getClass().getSimpleName());
            }
            return (RecordClassDescriptor) known;
        }
        if (clazz.isPrimitive() || clazz.isInterface() || clazz.isArray() || clazz.isEnum()
            || clazz == InstrumentMessage.class || clazz == Object.class) {
            throw new IntrospectionException(clazz.getName() + " is not a record class");
        }
        if (!inProgress.add(clazz.getName())) {
            throw new IntrospectionException(clazz.getName() + " refers to itself");
        }
        try {
            Class<?> superclass = clazz.getSuperclass();
            RecordClassDescriptor parent = null;
            if (superclass != null && superclass != Object.class && superclass != InstrumentMessage.class) {
                parent = introspectRecordClass(superclass);
            }
            List<DataField> fields = new ArrayList<>();
            for (Field field : clazz.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                DataType type = getDataType(field.getType(), field.getGenericType(), clazz.getName() + "." + field.getName());
                fields.add(new NonStaticDataField(field.getName(), null, type));
            }
            RecordClassDescriptor rcd = new RecordClassDescriptor(clazz.getName(), null,
                Modifier.isAbstract(clazz.getModifiers()), parent, fields.toArray(new DataField[0]));
            descriptors.put(rcd.getName(), rcd);
            return rcd;
        } finally {
            inProgress.remove(clazz.getName());
        }
    }

    private DataType getDataType(Class<?> type, Type genericType, String where) throws IntrospectionException {
        boolean nullable = !type.isPrimitive();
        if (type == boolean.class || type == Boolean.class) {
            return new BooleanDataType(nullable);
        } else if (type == byte.class || type == Byte.class) {
            return new IntegerDataType("INT8", nullable);
        } else if (type == short.class || type == Short.class) {
            return new IntegerDataType("INT16", nullable);
        } else if (type == int.class || type == Integer.class) {
            return new IntegerDataType("INT32", nullable);
        } else if (type == long.class || type == Long.class) {
            return new IntegerDataType("INT64", nullable);
        } else if (type == float.class || type == Float.class) {
            return new FloatDataType(FloatDataType.ENCODING_FIXED_FLOAT, nullable);
        } else if (type == double.class || type == Double.class) {
            return new FloatDataType(FloatDataType.ENCODING_FIXED_DOUBLE, nullable);
        } else if (type == char.class || type == Character.class) {
            return new CharDataType(nullable);
        } else if (CharSequence.class.isAssignableFrom(type)) {
            return new VarcharDataType("UTF8", true, false);
        } else if (type == byte[].class || BinaryArrayReadOnly.class.isAssignableFrom(type)) {
            return new BinaryDataType(true);
        } else if (type.isEnum()) {
            return new EnumDataType(true, introspectEnum(type));
        } else if (type.isArray()) {
            Class<?> element = type.getComponentType();
            return new ArrayDataType(true, getDataType(element, element, where));
        } else if (Collection.class.isAssignableFrom(type)) {
            if (!(genericType instanceof ParameterizedType)) {
                throw new IntrospectionException(where + ": the element type of the list is unknown");
            }
            Type element = ((ParameterizedType) genericType).getActualTypeArguments()[0];
            Type raw = element instanceof ParameterizedType ? ((ParameterizedType) element).getRawType() : element;
            if (!(raw instanceof Class)) {
                throw new IntrospectionException(where + ": the element type of the list is unknown");
            }
            return new ArrayDataType(true, getDataType((Class<?>) raw, element, where));
        } else if (type.getName().startsWith("java.") || type.isInterface()) {
            throw new IntrospectionException(where + ": type " + type.getName() + " is not supported");
        }
        return new ClassDataType(true, introspectRecordClass(type));
    }

    private EnumClassDescriptor introspectEnum(Class<?> type) throws IntrospectionException {
        ClassDescriptor known = descriptors.get(type.getName());
        if (known instanceof EnumClassDescriptor) {
            return (EnumClassDescriptor) known;
        } else if (known != null) {
            throw new IntrospectionException(type.getName() + " is registered as " + known.getClass().getSimpleName());
        }
        Object[] constants = type.getEnumConstants();
        String[] symbols = new String[constants.length];
        for (int i = 0; i < constants.length; i++) {
            symbols[i] = ((Enum<?>) constants[i]).name();
        }
        EnumClassDescriptor ecd = new EnumClassDescriptor(type.getName(), null, symbols);
        descriptors.put(ecd.getName(), ecd);
        return ecd;
    }

    public static class IntrospectionException extends Exception {
        private static final long serialVersionUID = 1L;

        public IntrospectionException(String message) {
            super(message);
        }
    }
}
