/*
 * Stand-in for the tick database client (which can't be had): the definition of a stream: scope,
 * name, description and its schema, one fixed type or several polymorphic ones.
 */
package lansaren.qsrv.hf.tickdb.pub;

import java.io.Serializable;

import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.qsrv.hf.pub.md.RecordClassSet;

public class StreamOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    public StreamScope scope;
    public String name;
    public String description;
    public int distributionFactor;
    private RecordClassSet metaData = new RecordClassSet();
    private boolean polymorphic = true;

    public StreamOptions(StreamScope scope, String name, String description, int distributionFactor) {
        this.scope = scope;
        this.name = name;
        this.description = description;
        this.distributionFactor = distributionFactor;
    }

    public void setPolymorphic(RecordClassDescriptor... types) {
        metaData = new RecordClassSet(types);
        polymorphic = true;
    }

    public void setFixedType(RecordClassDescriptor type) {
        metaData = new RecordClassSet(new RecordClassDescriptor[] {type});
        polymorphic = false;
    }

    public boolean isPolymorphic() {
        return polymorphic;
    }

    public boolean isFixedType() {
        return !polymorphic;
    }

    public RecordClassSet getMetaData() {
        return metaData;
    }
}
