/*
 * Stand-in for the tick database client (which can't be had): a field whose value each message
 * carries.
 */
package lansaren.qsrv.hf.pub.md;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "nonStaticField")
public class NonStaticDataField extends DataField {
    private static final long serialVersionUID = 1L;

    protected NonStaticDataField() {
    }

    public NonStaticDataField(String name, String title, DataType type) {
        super(name, title, type);
    }
}
