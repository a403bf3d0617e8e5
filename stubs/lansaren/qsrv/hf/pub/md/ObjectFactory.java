/*
 * Stand-in for the tick database client (which can't be had): the JAXB registry of this package,
 * so a JAXB context can be made from the package name.
 */
package lansaren.qsrv.hf.pub.md;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public RecordClassSet createRecordClassSet() {
        return new RecordClassSet();
    }
}
