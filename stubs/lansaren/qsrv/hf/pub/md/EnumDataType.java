/*
 * Stand-in for the tick database client (which can't be had): a field holding one constant of an
 * enum class.
 */
package lansaren.qsrv.hf.pub.md;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "enum")
public class EnumDataType extends DataType {
    private static final long serialVersionUID = 1L;

    @XmlIDREF
    @XmlElement(name = "descriptor")
    private EnumClassDescriptor descriptor;

    protected EnumDataType() {
    }

    public EnumDataType(boolean nullable, EnumClassDescriptor descriptor) {
        super(null, nullable);
        this.descriptor = descriptor;
    }

    public EnumClassDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    ClassDescriptor[] getDependencies() {
        return new ClassDescriptor[] {descriptor};
    }

    @Override
    public String getBaseName() {
        return "ENUM";
    }

    @Override
    public String toString() {
        return "ENUM(" + descriptor.getName() + ")";
    }
}
