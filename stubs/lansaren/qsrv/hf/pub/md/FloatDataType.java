/*
 * Stand-in for the tick database client (which can't be had): a floating point number, binary
 * (IEEE32, IEEE64) or decimal (DECIMAL64, held as the long bits of lansaren.dfp.Decimal64Utils).
 */
package lansaren.qsrv.hf.pub.md;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "float")
public class FloatDataType extends DataType {
    private static final long serialVersionUID = 1L;

    public static final String ENCODING_FIXED_FLOAT = "IEEE32";
    public static final String ENCODING_FIXED_DOUBLE = "IEEE64";
    public static final String ENCODING_DECIMAL64 = "DECIMAL64";

    @XmlTransient
    public Number min;
    @XmlTransient
    public Number max;

    protected FloatDataType() {
    }

    public FloatDataType(String encoding, boolean nullable) {
        super(encoding, nullable);
        if (!ENCODING_FIXED_FLOAT.equals(encoding) && !ENCODING_FIXED_DOUBLE.equals(encoding)
            && !ENCODING_DECIMAL64.equals(encoding)) {
            throw new IllegalArgumentException("Unknown float encoding " + encoding);
        }
    }

    public boolean isFloat() {
        return ENCODING_FIXED_FLOAT.equals(getEncoding());
    }

    public boolean isDecimal64() {
        return ENCODING_DECIMAL64.equals(getEncoding());
    }

    @Override
    public String getBaseName() {
        return "FLOAT";
    }
}
