/*
 * Stand-in for the tick database client (which can't be had): a point in time, in milliseconds since the epoch.
 */
package lansaren.qsrv.hf.pub.md;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "dateTime")
public class DateTimeDataType extends DataType {
    private static final long serialVersionUID = 1L;

    protected DateTimeDataType() {
    }

    @Override
    public String getBaseName() {
        return "TIMESTAMP";
    }
}
