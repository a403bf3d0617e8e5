/*
 * Static helpers that turn message classes into record class descriptors, using a fresh
 * introspector per call. They also find which classes belong to which vendor by scanning the
 * messages package for the Vendors annotation. Introspection failures are rethrown unchecked.
 */
package lansaren.securitymaster.utils;

import lansaren.qsrv.hf.pub.md.Introspector;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.securitymaster.messages.Vendors;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.reflections.Reflections;

public class SmDbSchemaHelper {

    public static RecordClassDescriptor[] createPolymorphicSchema(Iterable<Class<?>> classes) {
        try {
            Introspector introspector = Introspector.createEmptyMessageIntrospector();
            for (Class<?> clazz : classes) {
                introspector.introspectRecordClass(clazz);
            }
            // Returns all record classes the introspector collected, not one per argument;
            // createFixedTypeSchema picks its class out of such a list by name.
            return introspector.getRecordClasses();
        } catch (Introspector.IntrospectionException exc) {
            throw new RuntimeException(exc);
        }
    }

    public static RecordClassDescriptor createFixedTypeSchema(Class<?> clazz) {
        RecordClassDescriptor result = null;
        try {
            Introspector introspector = Introspector.createEmptyMessageIntrospector();
            introspector.introspectRecordClass(clazz);
            // Picks the descriptor whose name equals the Java class name; if none matches, the
            // exception lists the descriptors found.
            for (RecordClassDescriptor recordClass : introspector.getRecordClasses()) {
                if (recordClass.getName().equals(clazz.getName())) {
                    result = recordClass;
                    break;
                }
            }
            if (result == null) {
                throw new RuntimeException(String.format("There is no class %s in record classes %s", clazz.getName(), Arrays.toString(introspector.getRecordClasses())));
            }
            return result;
        } catch (Introspector.IntrospectionException exc) {
            throw new RuntimeException(exc);
        }
    }

    public static Map<String, List<Class<?>>> getVendorsToClasses() {
        Reflections reflections = new Reflections("lansaren.securitymaster.messages");
        Map<String, List<Class<?>>> map = new HashMap<>();
        // Each class is added under every vendor in its annotation; e.g. class A with {"X","Y"}
        // and class B with {"X"} give X mapped to [A, B] and Y mapped to [A], with list order
        // following the scan. A vendor repeated in one annotation adds the class twice.
        for (Class<?> clazz : reflections.getTypesAnnotatedWith(Vendors.class)) {
            Vendors vendors = clazz.getAnnotation(Vendors.class);
            for (String vendor : vendors.value()) {
                List<Class<?>> classes = map.get(vendor);
                if (classes == null) {
                    classes = new ObjectArrayList<>();
                    map.put(vendor, classes);
                }
                classes.add(clazz);
            }
        }
        return map;
    }
}
