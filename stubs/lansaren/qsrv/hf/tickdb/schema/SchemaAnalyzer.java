/*
 * Stand-in for the tick database client (which can't be had): describes the change from an old
 * stream schema to a new one, and compares field definitions.
 */
package lansaren.qsrv.hf.tickdb.schema;

import java.util.Arrays;
import java.util.Objects;

import lansaren.qsrv.hf.pub.md.ArrayDataType;
import lansaren.qsrv.hf.pub.md.ClassDataType;
import lansaren.qsrv.hf.pub.md.DataField;
import lansaren.qsrv.hf.pub.md.DataType;
import lansaren.qsrv.hf.pub.md.EnumDataType;
import lansaren.qsrv.hf.pub.md.NamedDescriptor;
import lansaren.qsrv.hf.pub.md.RecordClassSet;
import lansaren.qsrv.hf.pub.md.VarcharDataType;

public class SchemaAnalyzer {
    public static final SchemaAnalyzer DEFAULT = new SchemaAnalyzer(new SchemaMapping());

    private final SchemaMapping mapping;

    public SchemaAnalyzer(SchemaMapping mapping) {
        this.mapping = mapping;
    }

    /**
     * This stub ignores source and sourceType: the change it returns carries only the target set,
     * its content type and this analyzer's mapping, while the real client's analyzer compares the
     * old schema with the new one to work out the change.
     */
    public StreamMetaDataChange getChanges(RecordClassSet source, MetaDataChange.ContentType sourceType,
                                           RecordClassSet target, MetaDataChange.ContentType targetType) {
        return new StreamMetaDataChange(target, targetType, mapping);
    }

    /** Whether both fields have the same name, kind and data type. */
    public static boolean isEquals(DataField a, DataField b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getClass() == b.getClass() && a.getName().equals(b.getName()) && isEquals(a.getType(), b.getType());
    }

    private static boolean isEquals(DataType a, DataType b) {
        if (a.getClass() != b.getClass() || a.isNullable() != b.isNullable()
            || !Objects.equals(a.getEncoding(), b.getEncoding())) {
            return false;
        } else if (a instanceof VarcharDataType) {
            return ((VarcharDataType) a).isMultiLine() == ((VarcharDataType) b).isMultiLine();
        } else if (a instanceof EnumDataType) {
            return ((EnumDataType) a).getDescriptor().getName().equals(((EnumDataType) b).getDescriptor().getName())
                && Arrays.equals(((EnumDataType) a).getDescriptor().getSymbols(), ((EnumDataType) b).getDescriptor().getSymbols());
        } else if (a instanceof ArrayDataType) {
            return isEquals(((ArrayDataType) a).getElementDataType(), ((ArrayDataType) b).getElementDataType());
        } else if (a instanceof ClassDataType) {
            return Arrays.equals(names(((ClassDataType) a).getDescriptors()), names(((ClassDataType) b).getDescriptors()));
        }
        return true;
    }

    private static String[] names(NamedDescriptor[] descriptors) {
        return Arrays.stream(descriptors).map(NamedDescriptor::getName).toArray(String[]::new);
    }
}
