/*
 * Stand-in for the tick database client (which can't be had): a field holding a nested record of
 * one of the given classes.
 */
package lansaren.qsrv.hf.pub.md;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "class")
public class ClassDataType extends DataType {
    private static final long serialVersionUID = 1L;

    @XmlIDREF
    @XmlElement(name = "descriptor")
    private RecordClassDescriptor[] descriptors;

    protected ClassDataType() {
    }

    public ClassDataType(boolean nullable, RecordClassDescriptor... descriptors) {
        super(null, nullable);
        this.descriptors = descriptors.clone();
    }

    public RecordClassDescriptor[] getDescriptors() {
        return descriptors == null ? new RecordClassDescriptor[0] : descriptors;
    }

    @Override
    ClassDescriptor[] getDependencies() {
        return getDescriptors();
    }

    @Override
    public String getBaseName() {
        return "OBJECT";
    }

    @Override
    public String toString() {
        return "OBJECT" + Arrays.toString(getDescriptors());
    }
}
