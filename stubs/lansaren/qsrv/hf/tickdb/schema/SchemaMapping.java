/*
 * Stand-in for the tick database client (which can't be had): which old class (by guid) becomes
 * which new class, and which old field becomes which new field, in a schema change. Classes and
 * fields not listed are matched by name.
 */
package lansaren.qsrv.hf.tickdb.schema;

import java.util.HashMap;
import java.util.Map;

import lansaren.qsrv.hf.pub.md.DataField;

public class SchemaMapping {
    public final Map<String, String> descriptors = new HashMap<>();
    public final Map<DataField, DataField> fields = new HashMap<>();
}
