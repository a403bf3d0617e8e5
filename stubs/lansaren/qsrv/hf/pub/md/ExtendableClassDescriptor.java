/*
 * Stand-in for the tick database client (which can't be had): a class descriptor that may have a
 * parent and may be abstract.
 */
package lansaren.qsrv.hf.pub.md;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;

public abstract class ExtendableClassDescriptor extends ClassDescriptor {
    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "abstract")
    private boolean isAbstract;
    @XmlIDREF
    @XmlElement(name = "parent")
    private ExtendableClassDescriptor parent;

    protected ExtendableClassDescriptor() {
    }

    protected ExtendableClassDescriptor(String name, String title, boolean isAbstract,
                                        ExtendableClassDescriptor parent) {
        super(name, title);
        this.isAbstract = isAbstract;
        this.parent = parent;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public ExtendableClassDescriptor getParent() {
        return parent;
    }

    protected void setParentDescriptor(ExtendableClassDescriptor parent) {
        this.parent = parent;
    }
}
