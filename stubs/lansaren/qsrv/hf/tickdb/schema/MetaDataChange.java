/*
 * Stand-in for the tick database client (which can't be had): base of a schema change; says
 * whether a schema has one fixed type or several (polymorphic) types.
 */
package lansaren.qsrv.hf.tickdb.schema;

public abstract class MetaDataChange {
    public enum ContentType {
        Fixed, Polymorphic
    }
}
