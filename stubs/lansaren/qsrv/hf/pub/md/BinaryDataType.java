/*
 * Stand-in for the tick database client (which can't be had): a field of raw bytes.
 */
package lansaren.qsrv.hf.pub.md;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "binary")
public class BinaryDataType extends DataType {
    private static final long serialVersionUID = 1L;

    protected BinaryDataType() {
    }

    public BinaryDataType(boolean nullable) {
        super(null, nullable);
    }

    @Override
    public String getBaseName() {
        return "BINARY";
    }
}
