/*
 * Adds per-vendor symbol, feed and tradable fields to the GenericInstrument record descriptor and
 * applies the result to a security stream. createGenericInstrument merges the vendor fields into
 * the instrument's own fields. createSchema registers that descriptor in an empty introspector
 * before introspecting the instrument classes, and createSecurityStream creates a durable stream
 * with the resulting polymorphic schema. updateSecurityStream instead reads the GenericInstrument
 * from an existing stream, unions the vendors already encoded in its field names with the
 * requested ones, rebuilds the record descriptors around the new GenericInstrument and sets them
 * as the stream's polymorphic schema.
 */
package lansaren.securitymaster.utils.schema;

import lansaren.qsrv.hf.pub.md.ClassDescriptor;
import lansaren.qsrv.hf.pub.md.DataField;
import lansaren.qsrv.hf.pub.md.ExtendableClassDescriptor;
import lansaren.qsrv.hf.pub.md.Introspector;
import lansaren.qsrv.hf.pub.md.NamedDescriptor;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.StreamOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamScope;
import lansaren.qsrv.hf.tickdb.schema.SchemaAnalyzer;
import lansaren.timebase.api.messages.securities.GenericInstrument;
import lansaren.timebase.api.messages.securities.GenericInstrumentHelper;
import lansaren.util.collections.generated.ObjectToObjectHashMap;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.agrona.collections.ObjectHashSet;

public class SchemaHelper {

    /**
     * Returns the input unchanged when every option is off. Otherwise the existing fields go into
     * a name-keyed map first, so a vendor field whose name is already present is checked rather
     * than duplicated. With vendor "abc", all options on and fields x and y, the result holds
     * abcSymbol, abcSymbolFeed, abcTradable, x and y, sorted by name with uppercase before
     * lowercase.
     */
    public static RecordClassDescriptor createGenericInstrument(Set<String> vendors, RecordClassDescriptor genericInstrument, SchemaOptions options) {
        if (!options.vendorTradable && !options.vendorSymbolFeed && !options.vendorSymbol) {
            return genericInstrument;
        }

        ObjectToObjectHashMap<String, DataField> fields = new ObjectToObjectHashMap<>(vendors.size() * 3);
        for (DataField field : genericInstrument.getFields()) {
            fields.put(field.getName(), field);
        }

        vendors.forEach(vendor -> {
            if (options.vendorSymbol) {
                addFieldForVendor(fields, FieldsHelper.symbolField(vendor), FieldsHelper.getSymbol(vendor));
            }
            if (options.vendorSymbolFeed) {
                addFieldForVendor(fields, FieldsHelper.symbolFeedField(vendor), FieldsHelper.getSymbolFeed(vendor));
            }
            if (options.vendorTradable) {
                addFieldForVendor(fields, FieldsHelper.tradable(vendor), FieldsHelper.getTradable(vendor));
            }
        });

        // copyOf fixes the array length at the map's entry count before sorting.
        DataField[] dataFields = Arrays.copyOf(fields.valuesToArray(new DataField[0]), fields.size(), DataField[].class);
        Arrays.sort(dataFields, Comparator.comparing(NamedDescriptor::getName));

        return new RecordClassDescriptor(genericInstrument.getName(),
                genericInstrument.getTitle(),
                false, null,
                dataFields);
    }

    /**
     * The vendor-extended descriptor is registered before the instrument classes are introspected,
     * and the introspector's record classes are returned afterwards. Introspection failures are
     * printed and then rethrown unchecked.
     */
    public static RecordClassDescriptor[] createSchema(Set<String> vendors, RecordClassDescriptor genericInstrument, SchemaOptions options) {
        RecordClassDescriptor created = createGenericInstrument(vendors, genericInstrument, options);

        try {
            Introspector introspector = Introspector.createEmptyMessageIntrospector();
            introspector.register(created);

            for (Class<?> clazz : GenericInstrumentHelper.getInstruments()) {
                introspector.introspectRecordClass(clazz);
            }

            return introspector.getRecordClasses();

        } catch (Introspector.IntrospectionException exc) {
            System.out.println("error while introspecting GenericInstrument class: " + exc.getMessage());
            throw new RuntimeException(exc);
        }
    }

    /**
     * Builds a new descriptor from each record descriptor in allDescriptors, skipping other kinds
     * and putting updated in place of the one that shares its name. Results are keyed by name, so
     * the returned order follows HashMap iteration, and only names found among
     * polymorphicDescriptors are returned.
     */
    public static RecordClassDescriptor[] updateSchema(Set<String> vendors, RecordClassDescriptor genericInstrument, ClassDescriptor[] allDescriptors, RecordClassDescriptor[] polymorphicDescriptors, SchemaOptions options) {
        RecordClassDescriptor updated = createGenericInstrument(vendors, genericInstrument, options);

        Set<String> recordClasses = new ObjectHashSet<>();
        for (RecordClassDescriptor descriptor: polymorphicDescriptors) {
            recordClasses.add(descriptor.getName());
        }

        Map<String, RecordClassDescriptor> descriptorMap = new HashMap<>();
        for (ClassDescriptor descriptor: allDescriptors) {
            if (descriptor instanceof RecordClassDescriptor) {
                if (descriptor.getName().equals(updated.getName())) {
                    descriptorMap.put(updated.getName(), updated);
                } else {
                    RecordClassDescriptor record = new RecordClassDescriptor((RecordClassDescriptor) descriptor, new String[0]);
                    descriptorMap.put(record.getName(), record);
                }
            }
        }

        // relink parents to the copied descriptors
        descriptorMap.values().forEach(record -> {
            // Parents are looked up by name among the new descriptors; a parent name with no entry
            // in the map leaves the record with a null parent.
            RecordClassDescriptor parent = (RecordClassDescriptor) record.getParent();
            if (parent != null) {
                record.setParent(descriptorMap.get(parent.getName()));
            }
        });

        return descriptorMap.values().stream()
                .filter(x -> recordClasses.contains(x.getName()))
                .toArray(RecordClassDescriptor[]::new);
    }

    /**
     * An existing stream under key is deleted when forced is true; otherwise an exception stops
     * creation before any schema work. GenericInstrument is introspected from its class, not read
     * from the database.
     */
    public static DXTickStream createSecurityStream(DXTickDB db, String key, Set<String> vendors, SchemaOptions options, boolean forced) {
        DXTickStream stream = db.getStream(key);
        if (stream != null) {
            if (forced) {
                stream.delete();
            } else {
                throw new RuntimeException(String.format("Stream with name %s already exists.", key));
            }
        }

        try {
            RecordClassDescriptor genericInstrument = (RecordClassDescriptor)
                    Introspector.introspectSingleClass(GenericInstrument.class);
            RecordClassDescriptor[] schema = createSchema(vendors, genericInstrument, options);

            StreamOptions streamOptions = new StreamOptions(StreamScope.DURABLE, key, "", 1);
            streamOptions.setPolymorphic(schema);

            return db.createStream(key, streamOptions);

        } catch (Introspector.IntrospectionException exc) {
            throw new RuntimeException(exc);
        }
    }

    public static DXTickStream createDefaultSecurity(DXTickDB db, String key, Set<String> vendors) {
        return createSecurityStream(db, key, vendors, SchemaOptions.DEFAULT, false);
    }

    /**
     * Takes the GenericInstrument from the stream's descriptors and fails if it is absent. It then
     * builds the new schema from all metadata class descriptors, keeping only the classes already
     * polymorphic in the stream. Vendors already in the stream stay in the vendor set, so their
     * fields are rebuilt too.
     */
    public static DXTickStream updateSecurityStream(DXTickStream stream, Set<String> vendors, SchemaOptions options) {
        RecordClassDescriptor genericInstrument = findGenericInstrument(stream.getAllDescriptors());
        if (genericInstrument == null) {
            throw new RuntimeException("Could not find GenericInstrument.");
        }

        Set<String> streamVendors = getStreamVendors(stream, vendors, genericInstrument);
        RecordClassDescriptor[] updatedSchema = updateSchema(
                streamVendors,
                genericInstrument,
                stream.getStreamOptions().getMetaData().getClassDescriptors(),
                stream.getPolymorphicDescriptors(),
                options);

        stream.setPolymorphic(updatedSchema);
        return stream;
    }

    /**
     * SOR options add only symbol and tradable fields. Feed fields already in the
     * GenericInstrument stay, because its existing fields are always kept.
     */
    public static DXTickStream updateSORSecurity(DXTickStream stream, Set<String> vendors) {
        return updateSecurityStream(stream, vendors, SchemaOptions.SOR);
    }

    public static DXTickStream updateDefaultSecurity(DXTickStream stream, Set<String> vendors) {
        return updateSecurityStream(stream, vendors, SchemaOptions.DEFAULT);
    }

    /**
     * Recovers vendor names by stripping the suffix from each field name that isCustomField
     * accepts, then adds the requested vendors. "abcSymbolFeed" does not end with "Symbol", so it
     * reaches the SymbolFeed branch and yields "abc"; the Symbol check coming first cannot misread
     * it.
     */
    public static Set<String> getStreamVendors(DXTickStream stream, Set<String> vendors, RecordClassDescriptor genericInstrument) {
        if (genericInstrument == null) {
            throw new RuntimeException("Couldn't find GenericInstrument in schema.");
        }

        Set<String> oldVendors =  Arrays.stream(genericInstrument.getFields())
                .map(NamedDescriptor::getName)
                .filter(FieldsHelper::isCustomField)
                .map(s -> {
                    if (s.endsWith("Symbol")) {
                        return s.substring(0, s.length() - "Symbol".length());
                    } else if (s.endsWith("SymbolFeed")) {
                        return s.substring(0, s.length() - "SymbolFeed".length());
                    } else if (s.endsWith("Tradable")) {
                        return s.substring(0, s.length() - "Tradable".length());
                    }
                    // Reached only if a name passes isCustomField without one of the three
                    // suffixes, which its patterns rule out.
                    throw new RuntimeException("Fields filter didn't work correctly.");
                })
                .collect(Collectors.toSet());
        oldVendors.addAll(vendors);
        return oldVendors;
    }

    /**
     * A name not yet in the map takes the new field; an existing one must equal it under
     * SchemaAnalyzer.isEquals. Repeating a vendor therefore adds nothing, while a clashing field
     * type aborts the whole schema build.
     */
    private static void addFieldForVendor(
            ObjectToObjectHashMap<String, DataField> fields,
            DataField field, String fieldName)
    {
        DataField current = fields.get(fieldName, null);
        if (current == null) {
            fields.put(fieldName, field);
        } else if (!SchemaAnalyzer.isEquals(current, field)) {
            throw new RuntimeException("Cannot update field " + fieldName + " cause types don't match");
        }
    }

    /**
     * Matches each descriptor name against GenericInstrument's fully qualified class name,
     * returning the first match or null.
     */
    private static RecordClassDescriptor findGenericInstrument(ClassDescriptor[] descriptors) {
        for (ClassDescriptor desc: descriptors) {
            if (desc.getName().compareTo(GenericInstrument.class.getName()) == 0) {
                return (RecordClassDescriptor) desc;
            }
        }
        return null;
    }
}
