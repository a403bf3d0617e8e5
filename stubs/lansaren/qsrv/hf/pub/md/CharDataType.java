/*
 * Stand-in for the tick database client (which can't be had): a single character.
 */
package lansaren.qsrv.hf.pub.md;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "char")
public class CharDataType extends DataType {
    private static final long serialVersionUID = 1L;

    protected CharDataType() {
    }

    public CharDataType(boolean nullable) {
        super(null, nullable);
    }

    @Override
    public String getBaseName() {
        return "CHAR";
    }
}
