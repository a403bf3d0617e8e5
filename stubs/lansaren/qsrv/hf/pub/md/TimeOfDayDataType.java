/*
 * Stand-in for the tick database client (which can't be had): a time of day, in milliseconds since midnight.
 */
package lansaren.qsrv.hf.pub.md;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "timeOfDay")
public class TimeOfDayDataType extends DataType {
    private static final long serialVersionUID = 1L;

    protected TimeOfDayDataType() {
    }

    @Override
    public String getBaseName() {
        return "TIMEOFDAY";
    }
}
