/*
 * Stand-in for the tick database client (which can't be had): a request to apply a schema change
 * to a stream (DXTickStream.execute). The stand-in always applies it at once, so "background" is
 * not kept.
 */
package lansaren.qsrv.hf.tickdb.pub.task;

import lansaren.qsrv.hf.tickdb.schema.StreamMetaDataChange;

public class SchemaChangeTask {
    private final StreamMetaDataChange change;

    public SchemaChangeTask(StreamMetaDataChange change) {
        this.change = change;
    }

    public StreamMetaDataChange getChange() {
        return change;
    }

    public void setBackground(boolean background) {
    }
}
