/*
 * Stand-in for the tick database client (which can't be had): the schema of one message or
 * nested record class: its own fields, and a parent whose fields come first.
 */
package lansaren.qsrv.hf.pub.md;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lansaren.util.collections.Visitor;

@XmlType(name = "recordClass")
public class RecordClassDescriptor extends ExtendableClassDescriptor {
    private static final long serialVersionUID = 1L;

    @XmlElement(name = "field")
    private DataField[] fields;

    protected RecordClassDescriptor() {
    }

    public RecordClassDescriptor(String name, String title, boolean isAbstract,
                                 RecordClassDescriptor parent, DataField... fields) {
        super(name, title, isAbstract, parent);
        this.fields = fields == null ? new DataField[0] : fields.clone();
        initGuid();
    }

    /** A copy holding the same parent and fields, less the fields named in skippedFields. */
    public RecordClassDescriptor(RecordClassDescriptor from, String[] skippedFields) {
        super(from.getName(), from.getTitle(), from.isAbstract(), from.getParent());
        List<String> skipped = Arrays.asList(skippedFields);
        List<DataField> kept = new ArrayList<>();
        for (DataField field : from.getFields()) {
            if (!skipped.contains(field.getName())) {
                kept.add(field);
            }
        }
        this.fields = kept.toArray(new DataField[0]);
        initGuid();
    }

    private void initGuid() {
        StringBuilder definition = new StringBuilder("record ").append(getName()).append(isAbstract() ? " abstract" : "");
        definition.append(" parent ").append(getParent() == null ? null : getParent().getGuid());
        for (DataField field : fields) {
            definition.append(' ').append(field).append(field.getType().isNullable() ? "?" : "");
        }
        initGuid(definition.toString());
    }

    @Override
    public RecordClassDescriptor getParent() {
        return (RecordClassDescriptor) super.getParent();
    }

    public void setParent(RecordClassDescriptor parent) {
        setParentDescriptor(parent);
    }

    /** The fields declared by this class, without the inherited ones. */
    public DataField[] getFields() {
        return fields == null ? new DataField[0] : fields;
    }

    /** Every field, the parent's first. */
    public List<DataField> getAllFields() {
        List<DataField> result = new ArrayList<>();
        RecordClassDescriptor parent = getParent();
        if (parent != null) {
            result.addAll(parent.getAllFields());
        }
        result.addAll(Arrays.asList(getFields()));
        return result;
    }

    /** The field of that name, own or inherited, or null. */
    public DataField getField(String name) {
        for (DataField field : getFields()) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return getParent() == null ? null : getParent().getField(name);
    }

    public boolean hasField(String name) {
        return getField(name) != null;
    }

    @Override
    public void visitDependencies(Visitor<ClassDescriptor> visitor) {
        if (getParent() != null && !visitor.visit(getParent())) {
            return;
        }
        for (DataField field : getFields()) {
            for (ClassDescriptor cd : field.getType().getDependencies()) {
                if (!visitor.visit(cd)) {
                    return;
                }
            }
        }
    }
}
