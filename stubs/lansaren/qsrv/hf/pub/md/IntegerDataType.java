/*
 * Stand-in for the tick database client (which can't be had): a signed integer of 1, 2, 4 or 8
 * bytes (encodings INT8, INT16, INT32, INT64), with optional bounds.
 */
package lansaren.qsrv.hf.pub.md;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "integer")
public class IntegerDataType extends DataType {
    private static final long serialVersionUID = 1L;

    @XmlTransient
    public Number min;
    @XmlTransient
    public Number max;

    protected IntegerDataType() {
    }

    public IntegerDataType(String encoding, boolean nullable) {
        super(encoding, nullable);
        sizeOf(encoding);
    }

    public int getSize() {
        return sizeOf(getEncoding());
    }

    private static int sizeOf(String encoding) {
        switch (encoding) {
            case "INT8":
                return 1;
            case "INT16":
                return 2;
            case "INT32":
                return 4;
            case "INT64":
                return 8;
            default:
                throw new IllegalArgumentException("Unknown integer encoding " + encoding);
        }
    }

    @Override
    public String getBaseName() {
        return "INTEGER";
    }
}
