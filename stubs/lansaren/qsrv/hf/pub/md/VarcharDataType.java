/*
 * Stand-in for the tick database client (which can't be had): a text field.
 */
package lansaren.qsrv.hf.pub.md;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "varchar")
public class VarcharDataType extends DataType {
    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "multiLine")
    private boolean multiLine;

    protected VarcharDataType() {
    }

    public VarcharDataType(String encoding, boolean nullable, boolean multiLine) {
        super(encoding, nullable);
        this.multiLine = multiLine;
    }

    public boolean isMultiLine() {
        return multiLine;
    }

    @Override
    public String getBaseName() {
        return "VARCHAR";
    }
}
