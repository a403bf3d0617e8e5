/*
 * Stand-in for the tick database client (which can't be had): the base of every descriptor, a
 * name and a title.
 */
package lansaren.qsrv.hf.pub.md;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class NamedDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlElement(name = "name")
    private String name;
    @XmlElement(name = "title")
    private String title;

    protected NamedDescriptor() {
    }

    protected NamedDescriptor(String name, String title) {
        this.name = name;
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return name;
    }
}
