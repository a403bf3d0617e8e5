/*
 * Stand-in for the tick database client (which can't be had): a true/false field.
 */
package lansaren.qsrv.hf.pub.md;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "boolean")
public class BooleanDataType extends DataType {
    private static final long serialVersionUID = 1L;

    protected BooleanDataType() {
    }

    public BooleanDataType(boolean nullable) {
        super(null, nullable);
    }

    @Override
    public String getBaseName() {
        return "BOOLEAN";
    }
}
