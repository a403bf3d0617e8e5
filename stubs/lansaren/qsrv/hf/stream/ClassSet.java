/*
 * Stand-in for the tick database client (which can't be had): a set of classes whose content
 * classes are the record types messages are written with.
 */
package lansaren.qsrv.hf.stream;

import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;

public interface ClassSet {
    RecordClassDescriptor[] getContentClasses();
}
