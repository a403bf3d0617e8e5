/*
 * Stand-in for the tick database client (which can't be had): a field of a record class, a name,
 * a title and a data type.
 */
package lansaren.qsrv.hf.pub.md;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso(NonStaticDataField.class)
public abstract class DataField extends NamedDescriptor {
    private static final long serialVersionUID = 1L;

    @XmlElement(name = "type")
    private DataType type;

    protected DataField() {
    }

    protected DataField(String name, String title, DataType type) {
        super(name, title);
        this.type = type;
    }

    public DataType getType() {
        return type;
    }

    @Override
    public String toString() {
        return getName() + ":" + type;
    }
}
