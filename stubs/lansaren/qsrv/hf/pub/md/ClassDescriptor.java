/*
 * Stand-in for the tick database client (which can't be had): a named class in a schema (record
 * or enum), identified by a guid that XML class sets use for references. The guid is derived
 * from the definition, so the same class gives the same guid in every run.
 */
package lansaren.qsrv.hf.pub.md;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSeeAlso;

import lansaren.util.collections.Visitor;

@XmlSeeAlso({RecordClassDescriptor.class, EnumClassDescriptor.class})
public abstract class ClassDescriptor extends NamedDescriptor {
    private static final long serialVersionUID = 1L;

    @XmlID
    @XmlAttribute(name = "id")
    private String guid;

    protected ClassDescriptor() {
    }

    protected ClassDescriptor(String name, String title) {
        super(name, title);
    }

    /** Sets the guid from the text of the class definition. */
    protected void initGuid(String definition) {
        // A letter first keeps the id a valid XML ID.
        this.guid = "G" + UUID.nameUUIDFromBytes(definition.getBytes(StandardCharsets.UTF_8));
    }

    public String getGuid() {
        return guid;
    }

    /**
     * Calls the visitor with each class this one refers to directly (parent, enum and record
     * types of fields), until the visitor returns false.
     */
    public abstract void visitDependencies(Visitor<ClassDescriptor> visitor);
}
