/*
 * Stand-in for the tick database client (which can't be had): a field holding a list of values of
 * one element type.
 */
package lansaren.qsrv.hf.pub.md;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "array")
public class ArrayDataType extends DataType {
    private static final long serialVersionUID = 1L;

    @XmlElement(name = "elementType")
    private DataType elementType;

    protected ArrayDataType() {
    }

    public ArrayDataType(boolean nullable, DataType elementType) {
        super(null, nullable);
        this.elementType = elementType;
    }

    public DataType getElementDataType() {
        return elementType;
    }

    @Override
    ClassDescriptor[] getDependencies() {
        return elementType.getDependencies();
    }

    @Override
    public String getBaseName() {
        return "ARRAY";
    }

    @Override
    public String toString() {
        return "ARRAY(" + elementType + ")";
    }
}
