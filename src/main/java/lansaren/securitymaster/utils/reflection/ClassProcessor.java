/*
 * Collects rename information from message classes marked with PreviousName and turns it into maps
 * between old and new schemas. getClassInfo takes each root class and every record class its
 * descriptor depends on, runs a ClassProcessor for each, and merges their type and field renames
 * into one RecordClassInfo per root. getSchemaMapping takes the same dependency closure for a list
 * of classes and pairs old descriptors and fields in an old RecordClassSet with their counterparts
 * in a new one. Descriptors come from a fresh introspector per class, and dependent classes are
 * loaded back by name through this class's loader.
 */
package lansaren.securitymaster.utils.reflection;

import lansaren.qsrv.hf.pub.md.ClassDescriptor;
import lansaren.qsrv.hf.pub.md.DataField;
import lansaren.qsrv.hf.pub.md.Introspector;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.qsrv.hf.pub.md.RecordClassSet;
import lansaren.qsrv.hf.tickdb.schema.SchemaMapping;
import lansaren.securitymaster.messages.CurrencyMappingMessage;
import lansaren.securitymaster.messages.CurrencyMessage;
import lansaren.securitymaster.messages.PreviousName;
import lansaren.securitymaster.messages.VendorMessage;
import lansaren.securitymaster.messages.Vendors;
import lansaren.securitymaster.utils.reflection.model.Changes;
import lansaren.securitymaster.utils.reflection.model.RecordClassInfo;
import lansaren.util.collections.Visitor;
import lansaren.util.collections.generated.ObjectArrayList;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.reflections.Reflections;

public class ClassProcessor {
    private final Class<?> clazz;
    /**
     * Keyed by method name over all public methods whose names start with get or is, inherited
     * ones included; when overloads share a name, the one seen last wins.
     */
    private final Map<String, Method> getters;
    /**
     * Only non-static fields declared directly on this class are kept, so inherited fields are not
     * read here.
     */
    private final List<Field> fields;
    private final RecordClassInfo recordClassInfo;

    public ClassProcessor(Class<?> clazz, RecordClassInfo recordClassInfo) {
        this.clazz = clazz;
        getters = new HashMap<>();
        Arrays.stream(clazz.getMethods())
                .filter(x -> x.getName().startsWith("get") || x.getName().startsWith("is"))
                .forEach(x -> getters.put(x.getName(), x));
        fields = Arrays.stream(clazz.getDeclaredFields()).filter(x -> !Modifier.isStatic(x.getModifiers())).collect(Collectors.toList());
        this.recordClassInfo = recordClassInfo;
    }

    /**
     * The three fixed classes come first, followed by every Vendors-annotated type found by
     * scanning the messages package.
     */
    public static List<Class<?>> getRecordClasses() {
        List<Class<?>> result = new ObjectArrayList<>();
        result.add(VendorMessage.class);
        result.add(CurrencyMappingMessage.class);
        result.add(CurrencyMessage.class);
        Reflections reflections = new Reflections("lansaren.securitymaster.messages");
        result.addAll(reflections.getTypesAnnotatedWith(Vendors.class));
        return result;
    }

    public static Changes getClassInfo() {
        return getClassInfo(getRecordClasses());
    }

    public static Changes getClassInfo(List<Class<?>> classes) {
        Changes changes = new Changes();
        changes.changes = new HashMap<>();
        // Each root gets its own RecordClassInfo, which is shared by the root and all its
        // dependent classes. Renames from nested record classes therefore land in the root's
        // entry, and equal field names from different classes overwrite one another.
        classes.forEach(x -> {
            RecordClassInfo recordClassInfo = new RecordClassInfo();
            try {
                for (Class<?> clazz : getAllRecordClasses(x)) {
                    new ClassProcessor(clazz, recordClassInfo).process();
                }
            } catch (Introspector.IntrospectionException e) {
                e.printStackTrace();
            }

            if (recordClassInfo.fieldsMapping.size() == 0 && recordClassInfo.typesMapping.size() == 0) {
                // skip classes without renamed types or fields
                return;
            }

            changes.changes.put(x.getName(), recordClassInfo);
        });
        return changes;
    }

    public void process() {
        // Only classes in the messages package contribute; dependency classes from other packages
        // are walked but add nothing.
        if (clazz.getName().startsWith("lansaren.securitymaster.messages")) {
            PreviousName oldClassName = clazz.getAnnotation(PreviousName.class);
            if (oldClassName != null) {
                // Maps the current fully qualified name to the annotation value, e.g. a messages
                // class annotated PreviousName("Old") maps its own name to "Old".
                recordClassInfo.typesMapping.put(clazz.getName(), oldClassName.value());
            }
            fields.forEach(field -> {
                String oldName = getPreviousName(field);
                if (oldName != null) {
                    recordClassInfo.fieldsMapping.put(field.getName(), oldName);
                }
            });
        }
    }

    /**
     * The annotation is read from the field's getter; a field without one has no old name. The old
     * name is uncapitalized, so "OldName" becomes "oldName".
     */
    private String getPreviousName(Field field) {
        Method getter = getGetter(field);
        PreviousName oldName = getter == null ? null : getter.getAnnotation(PreviousName.class);
        return oldName == null ? null : StringUtils.uncapitalize(oldName.value());
    }

    /**
     * Tries the field name itself first, then the get and is forms. For field "active" the keys
     * are "active", "getActive", then "isActive", while a field named "isActive" matches its
     * getter on the first lookup.
     */
    private Method getGetter(Field field) {
        Method result = getters.get(field.getName());
        if (result != null) {
            return result;
        }
        result = getters.get("get" + StringUtils.capitalize(field.getName()));
        if (result != null) {
            return result;
        }
        return getters.get("is" + StringUtils.capitalize(field.getName()));
    }

    /**
     * Uses a new introspector per call and picks, from everything it registered, the descriptor
     * whose name equals the class name; returns null if none matches.
     */
    public static RecordClassDescriptor getRCD(Class<?> clazz) throws Introspector.IntrospectionException {
        Introspector introspector = Introspector.createNetIntrospector();
        introspector.introspectRecordClass(clazz);
        for (RecordClassDescriptor recordClass : introspector.getRecordClasses()) {
            if (recordClass.getName().equals(clazz.getName())) {
                return recordClass;
            }
        }
        return null;
    }

    /**
     * The root's name comes first, then its dependencies in visit order. If no descriptor is
     * found, the name is printed and requireNonNull throws NullPointerException. Classes that fail
     * to load are printed and left out, so the result can be shorter than the name list.
     */
    public static List<Class<?>> getAllRecordClasses(Class<?> recordClass) throws Introspector.IntrospectionException {
        RecordClassDescriptor rcd = getRCD(recordClass);
        if (rcd == null) {
            System.out.println(recordClass.getName());
        }
        List<String> all = allRCDs(Objects.requireNonNull(rcd));
        ClassLoader loader = ClassProcessor.class.getClassLoader();
        List<Class<?>> result = new ObjectArrayList<>(all.size());
        for (String type: all) {
            try {
                result.add(loader.loadClass(type));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Merges the dependency closures of all given classes into one set, so a class shared by
     * several roots is loaded once, in HashSet order rather than a fixed one. Every class must
     * introspect to a descriptor of its own name, since a null entry reaches allRCDs.
     */
    public static List<Class<?>> getAllRecordClasses(List<Class<?>> recordClasses) throws Introspector.IntrospectionException {
        RecordClassDescriptor[] rcds = new RecordClassDescriptor[recordClasses.size()];
        for (int i = 0; i < recordClasses.size(); i++) {
            rcds[i] = getRCD(recordClasses.get(i));
        }
        Set<String> all = allRCDs(rcds);
        ClassLoader loader = ClassProcessor.class.getClassLoader();
        List<Class<?>> result = new ObjectArrayList<>(all.size());
        for (String type: all) {
            try {
                result.add(loader.loadClass(type));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static List<String> allRCDs(RecordClassDescriptor descriptor) {
        ObjectArrayList<String> list = new ObjectArrayList<>();
        // Recurses through visitDependencies and lists only RecordClassDescriptor names; other
        // descriptor kinds are traversed but not listed. Nothing is de-duplicated, so a name
        // reached by two paths appears twice.
        Visitor<ClassDescriptor> visitor = new Visitor<ClassDescriptor>() {
            @Override
            public boolean visit(ClassDescriptor object) {
                if (object instanceof RecordClassDescriptor) {
                    list.add(object.getName());
                }
                object.visitDependencies(this);
                return true;
            }
        };
        list.add(descriptor.getName());
        descriptor.visitDependencies(visitor);
        return list;
    }

    private static Set<String> allRCDs(RecordClassDescriptor[] descriptors) {
        Set<String> set = new HashSet<>();
        Visitor<ClassDescriptor> visitor = new Visitor<ClassDescriptor>() {
            @Override
            public boolean visit(ClassDescriptor object) {
                if (object instanceof RecordClassDescriptor) {
                    set.add(object.getName());
                }
                object.visitDependencies(this);
                return true;
            }
        };
        for (RecordClassDescriptor descriptor : descriptors) {
            set.add(descriptor.getName());
            descriptor.visitDependencies(visitor);
        }
        return set;
    }

    /**
     * For each class, a PreviousName that names a descriptor in the old set maps the old GUID to
     * the new one. Example: class Quote annotated PreviousName("Tick"), with old Tick GUID A and
     * new Quote GUID B, gives A to B. The new set must hold every class under its current name,
     * because newCd is used without a null check.
     */
    public static SchemaMapping getSchemaMapping(RecordClassSet oldClassSet, RecordClassSet newClassSet, List<Class<?>> classes) throws Introspector.IntrospectionException {
        List<Class<?>> allClasses = getAllRecordClasses(classes);
        SchemaMapping mapping = new SchemaMapping();
        allClasses.forEach(clazz -> {
            PreviousName previousName = clazz.getAnnotation(PreviousName.class);
            ClassDescriptor cd = null;
            ClassDescriptor newCd = newClassSet.getClassDescriptor(clazz.getName());
            if (previousName != null) {
                cd = oldClassSet.getClassDescriptor(previousName.value());
                if (cd != null) {
                    mapping.descriptors.put(cd.getGuid(), newCd.getGuid());
                }
            }

            // A renamed class whose old name is absent from the old set falls back to its current
            // name, and no GUID entry is added for it.
            if (cd == null) {
                cd = oldClassSet.getClassDescriptor(clazz.getName());
            }

            if (cd != null) {
                RecordClassDescriptor oldRcd = (RecordClassDescriptor) cd;
                RecordClassDescriptor newRcd = (RecordClassDescriptor) newCd;

                // Reads PreviousName from the public fields themselves, whereas process reads it
                // from getters. Each old DataField found maps to the new descriptor's field that
                // has the current name.
                for (Field f : clazz.getFields()) {
                    PreviousName fieldPrevName = f.getAnnotation(PreviousName.class);
                    if (fieldPrevName != null) {
                        DataField oldField = oldRcd.getField(fieldPrevName.value());
                        if (oldField != null) {
                            mapping.fields.put(oldField, newRcd.getField(f.getName()));
                        }
                    }
                }
            }
        });
        return mapping;
    }
}
