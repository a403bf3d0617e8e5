/*
 * Stand-in for the tick database client (which can't be had): a change of a stream's schema from
 * one class set to another, with the mapping of renamed classes and fields.
 */
package lansaren.qsrv.hf.tickdb.schema;

import lansaren.qsrv.hf.pub.md.RecordClassSet;

public class StreamMetaDataChange extends MetaDataChange {
    private final RecordClassSet source;
    private final ContentType sourceType;
    private final RecordClassSet target;
    private final ContentType targetType;
    private final SchemaMapping mapping;

    public StreamMetaDataChange(RecordClassSet source, ContentType sourceType,
                                RecordClassSet target, ContentType targetType, SchemaMapping mapping) {
        this.source = source;
        this.sourceType = sourceType;
        this.target = target;
        this.targetType = targetType;
        this.mapping = mapping;
    }

    public RecordClassSet getSource() {
        return source;
    }

    public ContentType getSourceType() {
        return sourceType;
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
