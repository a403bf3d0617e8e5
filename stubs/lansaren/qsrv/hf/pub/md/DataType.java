/*
 * Stand-in for the tick database client (which can't be had): the type of a field, with an
 * encoding (e.g. INT16, IEEE64, UTF8) and whether the field may be empty.
 */
package lansaren.qsrv.hf.pub.md;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({IntegerDataType.class, FloatDataType.class, VarcharDataType.class, BooleanDataType.class,
    CharDataType.class, DateTimeDataType.class, TimeOfDayDataType.class, EnumDataType.class,
    BinaryDataType.class, ArrayDataType.class, ClassDataType.class})
public abstract class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "encoding")
    private String encoding;
    @XmlAttribute(name = "nullable")
    private boolean nullable;

    protected DataType() {
    }

    protected DataType(String encoding, boolean nullable) {
        this.encoding = encoding;
        this.nullable = nullable;
    }

    public abstract String getBaseName();

    public String getEncoding() {
        return encoding;
    }

    public boolean isNullable() {
        return nullable;
    }

    /** The class descriptors this type refers to. */
    ClassDescriptor[] getDependencies() {
        return new ClassDescriptor[0];
    }

    @Override
    public String toString() {
        return encoding == null ? getBaseName() : getBaseName() + "(" + encoding + ")";
    }
}
