/*
 * Stand-in for the tick database client (which can't be had): a stream schema. The content
 * classes (top types) are the types messages have; the class descriptors are those plus every
 * class they depend on (parents, enums, nested records), dependencies first. Binds with JAXB.
 */
package lansaren.qsrv.hf.pub.md;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

import lansaren.qsrv.hf.stream.ClassSet;

@XmlRootElement(name = "classSet")
@XmlAccessorType(XmlAccessType.FIELD)
public class RecordClassSet implements ClassSet, Serializable {
    private static final long serialVersionUID = 1L;

    @XmlElement(name = "classDescriptor")
    private ArrayList<ClassDescriptor> classDescriptors = new ArrayList<>();
    @XmlIDREF
    @XmlElement(name = "contentClass")
    private ArrayList<RecordClassDescriptor> contentClasses = new ArrayList<>();

    public RecordClassSet() {
    }

    public RecordClassSet(RecordClassDescriptor[] contentClasses) {
        Set<ClassDescriptor> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RecordClassDescriptor rcd : contentClasses) {
            this.contentClasses.add(rcd);
            add(rcd, seen);
        }
    }

    public RecordClassSet(RecordClassSet from) {
        classDescriptors.addAll(from.classDescriptors);
        contentClasses.addAll(from.contentClasses);
    }

    private void add(ClassDescriptor cd, Set<ClassDescriptor> seen) {
        if (!seen.add(cd)) {
            return;
        }
        cd.visitDependencies(dependency -> {
            add(dependency, seen);
            return true;
        });
        classDescriptors.add(cd);
    }

    public ClassDescriptor[] getClassDescriptors() {
        return classDescriptors.toArray(new ClassDescriptor[0]);
    }

    @Override
    public RecordClassDescriptor[] getContentClasses() {
        return contentClasses.toArray(new RecordClassDescriptor[0]);
    }

    public RecordClassDescriptor[] getTopTypes() {
        return getContentClasses();
    }

    /** The class of that name, content classes first, or null. */
    public ClassDescriptor getClassDescriptor(String name) {
        for (RecordClassDescriptor rcd : contentClasses) {
            if (rcd.getName().equals(name)) {
                return rcd;
            }
        }
        for (ClassDescriptor cd : classDescriptors) {
            if (cd.getName().equals(name)) {
                return cd;
            }
        }
        return null;
    }
}
