/*
 * Stand-in for the tick database client (which can't be had): a change of a stream's schema from
 * the stream's class set to another, with the mapping of renamed classes and fields.
 */
package lansaren.qsrv.hf.tickdb.schema;

import lansaren.qsrv.hf.pub.md.RecordClassSet;

public class StreamMetaDataChange extends MetaDataChange {
    private final RecordClassSet target;
    private final ContentType targetType;
    private final SchemaMapping mapping;

    public StreamMetaDataChange(RecordClassSet target, ContentType targetType, SchemaMapping mapping) {
        this.target = target;
        this.targetType = targetType;
        this.mapping = mapping;
    }

    public RecordClassSet getTarget() {
        return target;
    }

    public ContentType getTargetType() {
        return targetType;
    }

    public SchemaMapping getMapping() {
        return mapping;
    }
}
